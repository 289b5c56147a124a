/*
 * Base class for the app tests. It starts MainActivity under Robolectric, calls the Java methods
 * the page would call on the JeeneeAndroid interface, and reads back the JavaScript the app
 * evaluates in the web view. Before each test, the singletons and stored preferences left by the
 * previous test are cleared. Tests call start or startLoaded first, because page, intercept and
 * the recording helpers all use webView. page and idle then drain the main looper, so posted work
 * and its JavaScript are seen before assertions run.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.SpeechRecognitionManager;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.util.SharedPrefUtils;

/** MainActivity as Android starts it, with the page played through its JeeneeAndroid interface. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by start; tests use it for lifecycle steps such as pause and newIntent.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    /** Singletons that hold the previous test's context or files. */
    @Before
    public void resetSingletons() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The static instances are set to null so that objects built against an earlier test's
        // application do not carry over.
        ReflectionHelpers.setStaticField(OfflineCache.class, "instance", null);
        ReflectionHelpers.setStaticField(OfflineCache.class, "offlineCachePath", null);
        ReflectionHelpers.setStaticField(PhotoStorage.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseTokenContainer.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(SpeechRecognitionManager.class, "INSTANCE", null);
        ((SharedPreferences) ReflectionHelpers.getField(SharedPrefUtils.getInstance(), "mPrefs")).edit().clear().commit();
    }

    protected MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.appsheet_webview);
        // Drains the tasks posted during startup.
        idle();
        return activity;
    }

    protected MainActivity startLoaded() {
        start(new Intent(Intent.ACTION_MAIN));
        // Sends the page's load notice, so tests begin with the app in its loaded state.
        page("onJavaScriptLoaded");
        return activity;
    }

    /** Calls a JeeneeAndroid method as the page does. */
    protected Object page(String name, Object... args) {
        Object javascriptInterface = web().getJavascriptInterface("JeeneeAndroid");
        for (Method method : javascriptInterface.getClass().getMethods()) {
            // Calls the first public method with this name and argument count; argument types are
            // not compared. Method.invoke unboxes wrapper arguments, such as Long to long.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    Object result = method.invoke(javascriptInterface, args);
                    idle();
                    return result;
                } catch (ReflectiveOperationException e) {
                    // Rethrows the app's own exception instead of the reflective wrapper, so a
                    // test failure shows it directly.
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no JeeneeAndroid." + name + " with " + args.length + " arguments");
    }

    protected WebResourceResponse intercept(String url) {
        // A bare GET request with no headers that is not for the main frame.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebViewClient client = web().getWebViewClient();
        // Calls the web view client directly, as the web view would for a subresource.
        return client.shouldInterceptRequest(webView, request);
    }

    protected ShadowWebView web() {
        return shadowOf(webView);
    }

    protected String lastJs() {
        return web().getLastEvaluatedJavascript();
    }

    protected String lastUrl() {
        return web().getLastLoadedUrl();
    }

    /** Every JavaScript the app evaluated in the page, in order. */
    protected final List<String> evaluated = new ArrayList<>();

    /** Runs the main looper's tasks one by one, noting the JavaScript each evaluates. */
    protected void idle() {
        // Recording after every task, rather than once at the end, catches scripts that a later
        // task would replace as the shadow's last evaluated JavaScript.
        record();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            record();
        }
    }

    private void record() {
        String js = webView == null ? null : lastJs();
        // A script equal to the previous entry is skipped, because an unchanged last value cannot
        // be told apart from a repeat. Evaluating a script twice in a row is noted once.
        if (js != null && (evaluated.isEmpty() || !evaluated.get(evaluated.size() - 1).equals(js))) {
            evaluated.add(js);
        }
    }

    protected boolean evaluatedContains(String part) {
        return evaluated.stream().anyMatch(js -> js.contains(part));
    }

    /** Idles the main looper until the condition holds, for work that background threads hand back. */
    protected void await(BooleanSupplier condition) {
        // Gives up after 30 seconds. Each round idles and then sleeps 20 ms, so background threads
        // can post their results.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
