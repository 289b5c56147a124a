/*
 * Fills numbered placeholders such as {0} and {1} in a JavaScript snippet, one value per insert
 * call, taken in index order. The snippet is returned only once enough values have been inserted.
 * Each insert method turns its value into source text and passes it to insertCurrentParameter,
 * which advances a shared counter.
 */
package valmeMex.valmeMex.helpers;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import valmeMex.valmeMex.util.Util;

public class JsCallbackBuilder {
    private String currentCallbackString;
    private int totalParametersInserted;
    private boolean invalid;
    private final int totalParameters;

    /**
     * Captures one placeholder: a run of digits wrapped in braces.
     */
    private final static Pattern PARAMETER_PATTERN = Pattern.compile("(\\{\\d+\\})");

    public JsCallbackBuilder(String literalCallback) {
        if (literalCallback == null) {
            literalCallback = "";
        }

        currentCallbackString = literalCallback;
        invalid = false;
        totalParametersInserted = 0;

        // Counts distinct placeholders, so "f({0},{0})" gives 1 and "f({0},{1})" gives 2.
        Matcher matcher = PARAMETER_PATTERN.matcher(literalCallback);
        Set<String> placeholders = new HashSet<>();
        while (matcher.find()) {
            placeholders.add(matcher.group(1));
        }
        totalParameters = placeholders.size();
    }

    public JsCallbackBuilder insertNumberParameter(double number) {
        // String.valueOf(double) always gives decimal form, so 3 becomes "3.0".
        return insertCurrentParameter(String.valueOf(number));
    }

    public JsCallbackBuilder insertBooleanParameter(boolean flag) {
        return insertCurrentParameter(flag ? "true" : "false");
    }

    public JsCallbackBuilder insertStringParameter(String str) {
        // This only escapes the value; any quotes must come from the template. For example,
        // "f('{0}')" with a'b gives f('a\'b').
        return insertCurrentParameter(StringEscapeUtils.escapeEcmaScript(str));
    }

    public boolean isComplete() {
        return !invalid && totalParametersInserted >= totalParameters;
    }

    private void parameterIncrement() {
        totalParametersInserted++;
    }

    private JsCallbackBuilder insertCurrentParameter(String val) {
        // Replaces every occurrence of the current index, so a repeated placeholder gets the same
        // value everywhere.
        currentCallbackString = currentCallbackString.replace("{" + totalParametersInserted + "}", Util.notNull(val));
        parameterIncrement();
        return this;
    }

    @Override
    public String toString() {
        // Returns an empty string rather than a half-filled snippet.
        if (!isComplete()) {
            return "";
        } else {
            return currentCallbackString;
        }
    }
}
