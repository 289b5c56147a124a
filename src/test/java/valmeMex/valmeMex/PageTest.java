/*
 * Drives the main activity through launch intents, new intents, Back, WebView URL overrides and
 * page calls. It then checks the loaded URL, the scripts run, and the intents, dialogs and window
 * state that result. startUrl builds the start address for an app from the fixed query these tests
 * expect plus an optional hash. override calls the WebView client's shouldOverrideUrlLoading
 * directly and returns whether the app took the URL.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.util.SharedPrefUtils;

/** Start, intents, Back, the spinner and URL overrides, page settings, events. */
public class PageTest extends AppTest {
    private static final String APP = "9f8e7d6c-0000-1111-2222-333344445555";
    private static final String HOST = "https://www.appsheet.com";

    /**
     * For example, startUrl("other-app", "#view=Map") gives the host, then the query with
     * from=other-app, then #view=Map at the end.
     */
    private static String startUrl(String app, String hashState) {
        return HOST + "?appver=15.8&android=true&from=" + app + "&closeAfterSync=false&a=1t&osv=15"
                + "&wlg=appsheet-YOUR_APP_GUID&isCompliant=false&whitelabel=true" + hashState;
    }

    private void newIntent(Intent intent) {
        // Delivers the intent to the running activity as a new intent, then calls idle() before
        // the caller checks the loaded URL.
        controller.newIntent(intent);
        idle();
    }

    private boolean override(String url) {
        WebViewClient client = web().getWebViewClient();
        boolean overridden = client.shouldOverrideUrlLoading(webView, url);
        idle();
        return overridden;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startLoadsTheDefaultAppOrTheReferredOne() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // With no stored referrer, from= carries the placeholder app id.
        assertEquals(startUrl("YOUR_APP_GUID", ""), lastUrl());

        // A stored referrer replaces the default app at the next start.
        SharedPrefUtils.getInstance().setReferrerGuid(APP);
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(startUrl(APP, ""), lastUrl());
    }

    @Test
    public void intentsOpenTheirAppsAndRefuseUntrustedUrls() {
        start(new Intent(Intent.ACTION_MAIN));
        String defaultApp = lastUrl();

        newIntent(new Intent().putExtra("url", HOST + "/account/settings"));
        assertEquals(HOST + "/account/settings", lastUrl());
        // A host that only begins with the trusted host is not loaded, so the last URL is still
        // the settings page.
        newIntent(new Intent().putExtra("url", "https://www.appsheet.com.evil.example/"));
        assertEquals(HOST + "/account/settings", lastUrl());

        // returnticket is URL-decoded and loaded only when it points at the trusted host.
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://login?returnticket=" + Uri.encode(HOST + "/ticket?t=1"))));
        assertEquals(HOST + "/ticket?t=1", lastUrl());
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://login?returnticket=" + Uri.encode("https://evil.example/"))));
        assertEquals(HOST + "/ticket?t=1", lastUrl());

        // Each intent below names an app in a different way: an appGuid query, a /start/ path, an
        // appId query or an appid extra. Any hash fragment is carried onto the start URL.
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://app?appGuid=" + APP + "#control=Orders")));
        assertEquals(startUrl(APP, "#control=Orders"), lastUrl());
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/start/" + "other-app#view=Map")));
        assertEquals(startUrl("other-app", "#view=Map"), lastUrl());
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://?appId=third-app&createShortcut=false")));
        assertEquals(startUrl("third-app", ""), lastUrl());
        newIntent(new Intent().putExtra("appid", APP));
        assertEquals(startUrl(APP, ""), lastUrl());

        // An OPEN_APP notification intent opens the app named in its appGuid extra.
        newIntent(new Intent().putExtra("isNotification", true).putExtra("name", "OPEN_APP").putExtra("appGuid", "fourth-app"));
        assertEquals(startUrl("fourth-app", ""), lastUrl());

        // A state that is not a hash is rejected with a toast, and the app opens at its start URL
        // with no state.
        page("navigateToApp", APP, "not-a-hash");
        assertEquals("Invalid deep link.", ShadowToast.getTextOfLatestToast());
        assertEquals(startUrl(APP, ""), lastUrl());
        assertTrue(defaultApp.contains("from=YOUR_APP_GUID"));
    }

    @Test
    public void backAsksThePageWhichGoesBackOrOffersToClose() {
        startLoaded();
        activity.onBackPressed();
        idle();
        // The activity does not go back on its own; it runs the back.js asset, and the page
        // answers through goBack.
        assertEquals(AssetHelper.getAsset(activity, "back.js"), lastJs());

        web().pushEntryToHistory(HOST + "/first");
        web().pushEntryToHistory(HOST + "/second");
        page("goBack", true);
        // goBack(true) with two history entries makes the WebView go back exactly once.
        assertEquals(1, web().getGoBackInvocations());

        page("goBack", false);
        // goBack(false) offers the close-app dialog instead.
        assertEquals("Close app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void spinnerAndUrlOverrides() {
        startLoaded();
        View loading = activity.findViewById(R.id.loading_view);

        // URLs carrying jeenee_method=1 are taken as commands, and the method parameter chooses
        // the action.
        assertTrue(override(HOST + "/?jeenee_method=1&method=StartSpinner"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(override(HOST + "/?jeenee_method=1&method=StopSpinner"));
        assertEquals(View.INVISIBLE, loading.getVisibility());
        override(HOST + "/?jeenee_method=1&method=StartSpinner");
        page("hideLoadingView");
        assertEquals(View.INVISIBLE, loading.getVisibility());

        assertTrue(override(HOST + "/?jeenee_method=1&method=TargetBlank&url=x"));
        assertEquals(ExternalContentActivity.class.getName(), nextStarted().getComponent().getClassName());
        // An ordinary address on the host is left for the WebView to load.
        assertFalse(override(HOST + "/account/login"));

        // mailto opens a chooser whose inner SENDTO intent takes its subject from the query.
        assertTrue(override("mailto:ops@example.com?subject=Hi&body=Report"));
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(override("sms:5551234?body=On%20my%20way"));
        Intent sms = nextStarted();
        assertEquals("5551234", sms.getData().getSchemeSpecificPart());
        // The body query is decoded, %20 becoming a space, and passed as sms_body.
        assertEquals("On my way", sms.getStringExtra("sms_body"));
        assertTrue(override("tel:5551234"));
        assertEquals(Uri.parse("tel:5551234"), nextStarted().getData());
    }

    @Test
    public void javascriptWaitsUntilThePageHasLoadedIt() {
        start(new Intent(Intent.ACTION_MAIN));
        page("setOnNetworkConnectivityChangedListener", "online({0})");
        activity.onLowMemory();
        idle();
        // Before onJavaScriptLoaded, an event such as low memory produces no script.
        assertNull(lastJs());

        page("onJavaScriptLoaded");
        // Advances the main looper's clock by 200 ms so delayed posts come due before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        idle();
        // The held event is delivered once the page reports that its script has loaded.
        assertTrue(evaluatedContains("new CustomEvent('nativeLowMemory', { detail: 'LOW MEMORY' })"));
    }

    @Test
    public void pageSettings() {
        startLoaded();
        page("setAuthCookie", "abc123");
        assertTrue(CookieManager.getInstance().getCookie(HOST).contains(".JEENEEATH=abc123"));
        page("clearCookies");
        assertNull(CookieManager.getInstance().getCookie(HOST));

        page("setStatusBarColor", "#FF0000");
        // #FF0000 parses to opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, activity.getWindow().getStatusBarColor());
        page("setStatusBarColor", "not a colour");
        // A colour that cannot be parsed leaves the previous colour in place.
        assertEquals(0xFFFF0000, activity.getWindow().getStatusBarColor());

        page("setNativeLocalizationStrings", "{\"Close app\":\"Cerrar\"}");
        assertEquals("Cerrar", activity.getLocalizeStringOrDefault(R.string.close_dialog_title));
        // "undefined" drops the table, so strings fall back to their resource defaults.
        page("setNativeLocalizationStrings", "undefined");
        assertEquals("Close app", activity.getLocalizeStringOrDefault(R.string.close_dialog_title));

        page("setCurrentTemplate", "Inspections");
        assertEquals("Inspections", activity.getCurrentAppLongName());

        page("navigateToAppAndCloseAfterSync", APP, "#x");
        // navigateToAppAndCloseAfterSync sets closeAfterSync=true in the start URL.
        assertTrue(lastUrl().contains("&closeAfterSync=true&"));
        page("closeAppSheet", "done");
        assertTrue(activity.isFinishing());
    }
}
