/*
 * Opens a sign-in request URI in an external browser, choosing the browser from the request's
 * "provider" query parameter. The browser lookup tries Edge first for "microsoft", then Chrome,
 * then any installed browser. The view intent is then pinned to that browser's package. If no
 * browser is found, the lookup is logged and the intent is sent without a package so the system
 * resolves it. If starting the activity throws, the missing-browser screen is shown instead.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;

import valmeMex.valmeMex.activities.MissingBrowserActivity;

public class ExternalBrowserLoginHelper {

    public static void initiateExternalBrowserLogin(Context context, final Uri requestUri) {
        // A URI without a "provider" parameter gives null here, which skips the Edge step and goes
        // straight to Chrome.
        String provider = requestUri.getQueryParameter("provider");
        BrowserDescriptor packageName = getBrowserDescriptor(context, provider);

        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // No match means no browser at all was found, so the browser packages are written to
            // the crash log. The intent still goes out unpinned, and if nothing can handle it,
            // startActivity throws into the catch below.
            if (packageName == null) {
                StringBuilder listOfBrowsers = new StringBuilder();
                for (BrowserDescriptor b : BrowserSelector.getAllBrowsers(context)) {
                    listOfBrowsers.append(b.packageName);
                }

                Throwable ex = new Throwable("No suitable browser found. Provider: " + provider + "Browsers: " + listOfBrowsers);
                CrashlyticsHelper.logException(ex);
            } else {
                viewIntent.setPackage(packageName.packageName);
            }

            viewIntent.setData(requestUri);
            Logger.logDebug("signing in with " + provider + " using external webview. Browser package: " + (packageName == null ? "" : packageName.packageName));
            viewIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
            context.startActivity(viewIntent);
        } catch (Exception ex) {
            CrashlyticsHelper.logException(ex);
            handleNoSuitableBrowser(context);
        }
    }

    /**
     * Returns the first browser found in a fixed fallback order, or null only when no installed
     * browser matches even ANY_BROWSER. For example, provider "Microsoft" with Edge absent and
     * Chrome present gives Chrome, since equalsIgnoreCase ignores case.
     */
    private static BrowserDescriptor getBrowserDescriptor(Context context, String provider) {
        BrowserDescriptor b = null;
        if ("microsoft".equalsIgnoreCase(provider)) {
            b = BrowserSelector.select(context, new SimpleBrowserMatcher(SimpleBrowserMatcher.Browser.EDGE));
        }

        if (b == null) {
            b = BrowserSelector.select(context, new SimpleBrowserMatcher(SimpleBrowserMatcher.Browser.CHROME));
        }

        if (b == null) {
            b = BrowserSelector.select(context, new SimpleBrowserMatcher(SimpleBrowserMatcher.Browser.ANY_BROWSER));
        }

        return b;
    }

    private static void handleNoSuitableBrowser(Context context) {
        Intent missingBrowserIntent = new Intent(context, MissingBrowserActivity.class);
        context.startActivity(missingBrowserIntent);
    }

    /**
     * Matches by substring of the package name, so CHROME accepts any package containing "chrome".
     * ANY_BROWSER leaves browserPackage null, which is never read because the anyBrowser check
     * short-circuits first.
     */
    private static class SimpleBrowserMatcher implements BrowserMatcher {
        public enum Browser {
            CHROME, EDGE, ANY_BROWSER
        }

        private String browserPackage;
        private boolean anyBrowser = false;

        public SimpleBrowserMatcher(Browser browser) {
            switch (browser) {
                case CHROME:
                    browserPackage = "chrome";
                    break;
                case EDGE:
                    browserPackage = "com.microsoft.emmx";
                    break;
                case ANY_BROWSER:
                    anyBrowser = true;
                    break;
            }
        }

        @Override
        public boolean matches(BrowserDescriptor browserDescriptor) {
            return anyBrowser || browserDescriptor.packageName.contains(browserPackage);
        }
    }
}
