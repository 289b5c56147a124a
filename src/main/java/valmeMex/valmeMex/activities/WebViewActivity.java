/*
 * Base screen for activities that host a WebView, providing page setup, a Java-to-JavaScript
 * bridge and handling of fullscreen custom views. Subclasses supply the WebView, the JavaScript
 * interface object and its name; onCreate loads an event-dispatch script template from assets and
 * registers the interface. Native events such as low memory and caching completion are sent by
 * filling the template's placeholders and evaluating it on the UI thread, while caching progress
 * calls a page function directly. onStart wires debug plugins to inject script and reload the
 * page, and the inner chrome client handles geolocation prompts and, when allowed, fullscreen
 * views.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Collections;

import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.BaseWebChromeClient;

public abstract class WebViewActivity extends BaseActivity {
    protected static final String LOW_MEMORY_FUNCTION_NAME = "nativeLowMemory";
    protected static final String CACHING_COMPLETE_EVENT_NAME = "nativeCacheComplete";
    protected static final String CACHING_PROGRESS_EVENT_NAME = "nativeCacheProgress";
    /**
     * Called as a page function rather than dispatched as an event, and wrapped in try/catch so a
     * page without it raises no script error.
     */
    private static final String CACHE_PROGRESS_METHOD_NAME = "JeeneeBrowserAPI.offlineProgressChanged";
    private static final String DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME = "dispatch_event.js";
    private static final String DISPATCH_EVENT_TYPE = "{type}";
    private static final String DISPATCH_EVENT_DETAIL = "{detail}";
    /**
     * Request code for the location permission asked for on behalf of web pages.
     */
    protected static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;

    /**
     * Template text read from the asset; it stays null if loading failed in onCreate.
     */
    private String dispatchEventJavascript;
    /**
     * Off by default, so the chrome client ignores requests to show or hide fullscreen views until
     * a subclass enables them.
     */
    private boolean allowCustomViews = false;

    private void loadDispatchEventJavascript(Context c) throws IOException {
        dispatchEventJavascript = AssetHelper.getAsset(c, DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME);
    }

    /**
     * Placeholders are replaced literally, so eventType and eventDetail go into the script text as
     * they are, with no escaping here.
     */
    protected void dispatchWindowEvent(String eventType, String eventDetail) {
        executeJavascript(Util.notNull(dispatchEventJavascript).replace(DISPATCH_EVENT_TYPE, Util.notNull(eventType)).replace(DISPATCH_EVENT_DETAIL, Util.notNull(eventDetail)), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failed load is only logged, and the activity carries on without the template.
            loadDispatchEventJavascript(this);
        } catch (Exception e) {
            Logger.logDebugException("failed to load event dispatcher javascript", e);
        }

        // getWebView must already return a WebView here whenever both the interface and its name
        // are non-null, since registration happens during this onCreate.
        Object javascriptInterface = getJavascriptInterface();
        if (javascriptInterface != null && getJavascriptInterfaceName() != null) {
            safelyAddJavascriptInterface(javascriptInterface, getJavascriptInterfaceName());
        }
    }

    protected void reload() {
        getWebView().reload();
    }

    protected abstract WebView getWebView();

    protected abstract String getJavascriptInterfaceName();

    protected abstract Object getJavascriptInterface();

    /**
     * Not called from onCreate; subclasses call it themselves once their WebView is ready.
     */
    protected void setupWebView() {
        WebView webView = getWebView();

        makeWebViewDebuggableIfDebugBuild();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Installs the inner client so geolocation and fullscreen requests reach the handlers
        // below.
        webView.setWebChromeClient(new WebViewActivityWebChromeClient());

        // Mixed content mode exists only from Lollipop onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * Captures the WebView on the calling thread, then evaluates on the UI thread as WebView
     * requires; failures are logged together with the script instead of being thrown. callback may
     * be null to ignore the result.
     */
    protected void executeJavascript(final String script, final ValueCallback<String> callback) {
        final WebView webView = getWebView();
        runOnUiThread(() -> {
            try {
                webView.evaluateJavascript(script, callback);
            } catch (Exception e) {
                Logger.logDebugException("failed to execute js:\n" + script, e);
            }
        });
    }

    protected void executeJavascript(final String script) {
        executeJavascript(script, null);
    }

    protected void makeWebViewDebuggableIfDebugBuild() {
        // FLAG_DEBUGGABLE reflects whether the build is debuggable, so non-debuggable builds skip
        // this.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            makeWebViewDebuggable();
        }
    }

    protected final void makeWebViewDebuggable() {
        // A static, process-wide switch that affects every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(true);
    }

    private void safelyAddJavascriptInterface(Object obj, String name) {
        getWebView().addJavascriptInterface(obj, name);
    }

    protected void setAllowCustomViews(boolean allowCustomViews) {
        this.allowCustomViews = allowCustomViews;
    }

    protected final void sendLowMemoryWarning() {
        dispatchWindowEvent(LOW_MEMORY_FUNCTION_NAME, "LOW MEMORY");
    }

    protected final void sendCachingProgress(CachingProgressInfo progressInfo) {
        // The JSON from toJSON is inserted as the single argument of the page function call.
        executeJavascript(surroundWithTryCatch(CACHE_PROGRESS_METHOD_NAME + "(" + progressInfo.toJSON() + ")"), null);
    }

    protected final void sendCachingComplete(CachingCompletionInfo completionInfo) {
        dispatchWindowEvent(CACHING_COMPLETE_EVENT_NAME, completionInfo.toJSON());
    }

    private String surroundWithTryCatch(final String script) {
        return "try{" + script + "}catch(e){}";
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the system low-memory callback to the page as a window event.
        sendLowMemoryWarning();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-registered on every start so the debug plugins act on the activity that was started
        // most recently.
        JavascriptInterfaceDumpAppPlugin.getInstance().initializeInterface(new JavascriptInterfaceDumpAppPlugin.JavascriptInjector() {
            @Override
            public void executeJavascript(String script) {
                WebViewActivity.this.executeJavascript(script, null);
            }
        });

        PageDumpAppPlugin.getInstance().setOnReloadCommandListener(new PageDumpAppPlugin.OnReloadCommand() {
            @Override
            public void onReload() {
                // reload touches the WebView, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }
        });
    }

    /**
     * Inner class so it can read allowCustomViews and call the activity's permission and window
     * methods.
     */
    protected class WebViewActivityWebChromeClient extends BaseWebChromeClient {

        // For fullscreen (e.g. fullscreen video)
        private View customView;
        /**
         * Decor view visibility flags and requested orientation, saved when a custom view is shown
         * and restored when it is hidden.
         */
        private int originalSystemUiVisibility;
        private int originalOrientation;
        private WebChromeClient.CustomViewCallback customViewCallback;
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The page's prompt is answered only after the runtime permission request completes,
            // with allow and retain both passed as true.
            explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), ACCESS_FINE_LOCATION_REQUEST_CODE, new PermissionResultCallback() {
                @Override
                public void onPermissionResult(int[] rawResults, Status overallResult) {
                    callback.invoke(origin, true, true);
                }
            });
        }

        @Override
        public void onHideCustomView() {
            if (!allowCustomViews) {
                return;
            }
            if (!(getWindow().getDecorView() instanceof ViewGroup)) {
                return;
            }
            // The view is removed and the saved flags and orientation restored before the page is
            // told, through its callback, that the view is hidden.
            ViewGroup rootDecorView = (ViewGroup) getWindow().getDecorView();
            rootDecorView.removeView(customView);
            customView = null;
            rootDecorView.setSystemUiVisibility(originalSystemUiVisibility);
            setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (!allowCustomViews) {
                return;
            }
            if (!(getWindow().getDecorView() instanceof ViewGroup)) {
                return;
            }
            ViewGroup rootDecorView = (ViewGroup) getWindow().getDecorView();
            // A second show request while one view is displayed hides the current view and
            // returns, so the new view is not shown and its callback is not called.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            originalSystemUiVisibility = rootDecorView.getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();
            customViewCallback = callback;
            // Added to the decor view at full size so it covers the whole window, page content
            // included.
            rootDecorView.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));
            // Immersive flags hide the status and navigation bars while the layout underneath
            // stays stable.
            rootDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
