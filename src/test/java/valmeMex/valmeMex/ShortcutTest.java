/*
 * Tests shortcut creation against a local HTTPS server that starts before each test and closes
 * after it, serving a shortcut config for APP_ID and a 512x512 PNG icon. A shortcut is reached
 * four ways: the page's createShortcut call, setCurrentAppGuid for a dynamic shortcut, an
 * install-referrer broadcast, and a launch intent with template and createShortcut extras. Results
 * are read from the ShortcutManager, toasts and started intents, and await polls for those that
 * arrive later.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import appsheet.server.AppSheetServer;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.recievers.InstallBroadcastReceiver;

/** Shortcuts made from the AppSheet server's shortcut info and icon. */
public class ShortcutTest extends AppTest {
    /**
     * Used as the app id both on the server and in the intents, and expected back in the
     * shortcut's URI and as the from parameter.
     */
    private static final String APP_ID = "5e6f7a8b-1234-5678-9abc-def012345678";
    private AppSheetServer server;

    @Before
    public void startServer() throws Exception {
        // Binds port 443, the default HTTPS port, so https URLs written without a port reach it.
        server = new AppSheetServer(443, "stubs/appsheet/server/www.appsheet.com.p12", "changeit");
        server.addApp(APP_ID, "Field Inspections", "https://www.appsheet.com/icons/inspections.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The icon is larger than the 192x192 expected on the shortcut, so the first test shows
        // that the app scales the downloaded image.
        Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.addFile("/icons/inspections.png", png.toByteArray());
    }

    @After
    public void stopServer() {
        // Frees port 443 for the next test; otherwise that test's server constructor would fail to
        // bind.
        server.close();
    }

    private ShortcutManager shortcuts() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    /**
     * Polls until something is pinned, then returns the first pinned shortcut.
     */
    private ShortcutInfo awaitPinned() {
        await(() -> !shortcuts().getPinnedShortcuts().isEmpty());
        return shortcuts().getPinnedShortcuts().get(0);
    }

    private void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createShortcutPinsTheServersNameAndIcon() {
        startLoaded();
        page("createShortcut", APP_ID);
        ShortcutInfo shortcut = awaitPinned();
        assertEquals("Field Inspections", shortcut.getShortLabel().toString());
        // Expects the shortcut's intent to carry the app id and createShortcut=false in an
        // appsheet: URI.
        assertEquals(Uri.parse("appsheet://?appId=" + APP_ID + "&createShortcut=false"), shortcut.getIntent().getData());
        Bitmap icon = shortcut.getIcon().getBitmap();
        assertEquals(192, icon.getWidth());
        assertEquals(192, icon.getHeight());
    }

    @Test
    public void currentAppGetsADynamicShortcut() {
        // Starts without startLoaded, using a template extra, and calls the page's loaded hook
        // itself before naming the current app.
        start(new Intent(Intent.ACTION_VIEW).putExtra("template", APP_ID));
        page("onJavaScriptLoaded");
        page("setCurrentAppGuid", APP_ID, false);
        await(() -> !shortcuts().getDynamicShortcuts().isEmpty());
        assertEquals(APP_ID, shortcuts().getDynamicShortcuts().get(0).getId());
    }

    @Test
    public void shortcutIsRefusedOfflineAndForHttpIcons() {
        startLoaded();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so connectivity can be restored for the second half; null active network info is
        // the offline case.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page("createShortcut", APP_ID);
        awaitToast("Offline. Can't create shortcut.");

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Replaces APP_ID's config with an http icon URL, which the app must refuse with the https
        // hint.
        server.addApp(APP_ID, "Field Inspections", "http://www.appsheet.com/icons/inspections.png");
        page("createShortcut", APP_ID);
        awaitToast("Failed to download app icon (http:// images are not allowed, use https://). Can't create shortcut.");
    }

    @Test
    public void installReferrerWithAGuidCreatesTheShortcutAndOpensTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // A referrer that is not a GUID is ignored, and no activity is started.
        new InstallBroadcastReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "not-a-guid"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A GUID referrer starts MainActivity. That intent is then started as the test activity so
        // its URL and the pinned shortcut can be checked.
        new InstallBroadcastReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", APP_ID));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        start(opened);
        assertTrue(lastUrl(), lastUrl().contains("&from=" + APP_ID + "&"));
        assertEquals("Field Inspections", awaitPinned().getShortLabel().toString());
    }

    @Test
    public void intentWithTemplateAndCreateShortcutStartsTheAppAndPinsIt() {
        // The createShortcut=true extra alone both opens the app for APP_ID and pins its shortcut,
        // with no page call.
        start(new Intent(Intent.ACTION_VIEW).putExtra("template", APP_ID).putExtra("createShortcut", true));
        assertTrue(lastUrl(), lastUrl().contains("&from=" + APP_ID + "&"));
        assertEquals("Field Inspections", awaitPinned().getShortLabel().toString());
    }
}
