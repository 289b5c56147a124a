/*
 * Adds a home-screen shortcut that opens a given app through the app's URL scheme. The work is
 * posted to the shared background thread. There it checks connectivity, fetches the app's name and
 * icon URL from the service, and downloads and decodes the icon. It then resizes the icon to
 * 192×192 and pins the shortcut through ShortcutManager on Android O and later, or through the
 * legacy launcher broadcast on older versions. Every failure along the way reaches the onFailure
 * callback as an exception.
 */
package valmeMex.valmeMex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;

import okhttp3.Response;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.generic.RunnableWithParam;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class HomescreenShortcutManager {
    /**
     * Icons are resized to this width and height in pixels before being used for the shortcut.
     */
    private static final int DEFAULT_ICON_SIZE = 192;

    private HomescreenShortcutManager() {}

    /**
     * On Android O and later, success shows no toast because the launcher shows its own
     * confirmation. A failure shows the exception's message, or a generic connectivity hint when
     * there is none.
     */
    public static void createHomescreenShortcutWithToast(final Context context, final String appId) {
        createHomescreenShortcut(context, appId, new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Android O has the dialog asking user to confirm adding a shortcut to the home screen
                    Toaster.displayToast("Successfully created shortcut");
                }
            }
        }, new RunnableWithParam<Exception>() {
            @Override
            public void run() {
                Toaster.displayLongToast(mParam != null ? mParam.getMessage() : "Failed to create shortcut.\nMake sure device has internet connectivity.");
            }
        });
    }

    /**
     * Returns immediately, and the callbacks later run on the background thread. The rethrow from
     * the worker method is caught and logged by that thread's loop.
     */
    private static void createHomescreenShortcut(final Context context, final String appId, final Runnable onSuccess, final RunnableWithParam<Exception> onFailure) {
        GenericBackgroundThread genericBackgroundThread = GenericBackgroundThread.getInstance();
        genericBackgroundThread.postWork(new RunnableEx() {
            @Override
            public void run() throws Exception {
                createHomeScreenShortcut(appId, context, onSuccess, onFailure);
            }
        });
    }

    private static void createHomescreenShortcut(Context context, String appName, String appId, Bitmap bitmap) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createHomescreenShortcutOreoVersion(context, appName, appId, bitmap);
        } else {
            createHomescreenShortcutPreOreo(context, appName, appId, bitmap);
        }
    }

    /**
     * The launcher reads the target intent, name and bitmap from this broadcast's extras, so the
     * bitmap must already be resized.
     */
    private static void createHomescreenShortcutPreOreo(Context context, String appName, String appId, Bitmap bitmap) {
        Intent shortcutIntent = new Intent();
        shortcutIntent.setData(createAppSheetUriToStartApp(appId));
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(intent);
    }

    /**
     * The shortcut ID is the appId, so pinning the same app again reuses that ID.
     */
    private static void createHomescreenShortcutOreoVersion(Context context, String appName, String appId, Bitmap bitmap) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        //set the app you want to launch while clicking the shortcut
        Intent launcherAppIntent = new Intent(Intent.ACTION_VIEW, createAppSheetUriToStartApp(appId));
        final ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, appId)
                .setShortLabel(appName)
                .setLongLabel(appName)
                .setIcon(Icon.createWithBitmap(bitmap))
                .setIntent(launcherAppIntent)
                .build();

        //if you want to get the callback once pinning is done. Otherwise this step is not needed.
        Intent pinnedShortcutCallbackIntent = new Intent();
        // The callback intent is empty, so the pending intent only serves as the sender that
        // requestPinShortcut requires.
        PendingIntent pinnedShortcutCallbackPendingIntent = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, Util.getPendingIntentMutableFlag(false));

        // If the launcher cannot pin, the RuntimeException goes up to createHomeScreenShortcut's
        // catch. onFailure then receives it, and the failure toast shows "cannot pin shortcuts"
        // after this toast.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            DynanmicShortcutsManager.recreateShortcutIfExistsWithWrongName(context, pinShortcutInfo);
            shortcutManager.requestPinShortcut(pinShortcutInfo, pinnedShortcutCallbackPendingIntent.getIntentSender());
        } else {
            Toaster.displayToast("Your launcher does not support pinned shortcuts");
            throw new RuntimeException("cannot pin shortcuts");
        }
    }

    /**
     * For appId "abc", this gives the string resource's scheme followed by
     * "://?appId=abc&createShortcut=false".
     */
    static Uri createAppSheetUriToStartApp(String appId) {
        return Uri.parse(AppSheetApplication.getContext().getString(R.string.url_scheme) + "://?appId=" + appId + "&createShortcut=false");
    }

    /**
     * Guards are checked in order: offline, then no info or blank icon URL, then plain-http icon,
     * then an undecodable image. Each throws an Exception whose message is shown to the user. Any
     * failure sets the exception on onFailure before running it and is then rethrown.
     */
    private static void createHomeScreenShortcut(String appGuid, Context context, Runnable onSuccess, RunnableWithParam<Exception> onFailure) throws Exception {
        try {
            if (!Util.isConnectedToInternet(AppSheetApplication.getContext())) {
                throw new Exception("Offline. Can't create shortcut.");
            }

            AppSheetShortcutInfo shortcutInfo = Services.APPSHEET.getShortcutInfo(appGuid).execute().body();
            if (shortcutInfo == null || Util.isNullOrEmpty(shortcutInfo.IconUrl)) {
                throw new Exception("App icon is missing. Can't create shortcut.");
            }

            if (shortcutInfo.IconUrl.startsWith("http://")) {
                throw new Exception("Failed to download app icon (http:// images are not allowed, use https://). Can't create shortcut.");
            }

            // No cookie is sent for the icon, and this throws after three attempts that each
            // threw. An error status is not checked here and shows up as a null bitmap below.
            Response response = FileDownloader.downloadFileSync(shortcutInfo.IconUrl, null);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            InputStream stream = response.body().byteStream();
            // inScaled false decodes at the image's own pixel size, and the resize to 192 pixels
            // happens below.
            Bitmap bitmap = BitmapFactory.decodeStream(stream, new Rect(0, 0, 0, 0), options);
            response.close();
            if (bitmap == null) {
                throw new Exception("Failed to create shortcut. App icon might be missing or incompatible.");
            }
            Bitmap resizedBitmap = BitmapUtil.resizeBitmap(bitmap, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
            createHomescreenShortcut(context, shortcutInfo.HomescreenAppName, appGuid, resizedBitmap);
            Logger.logDebug("successfully installed homescreen shortcut for app: " + shortcutInfo.HomescreenAppName);
            Util.run(onSuccess);
        } catch (Exception ex) {
            Logger.logDebug("failed to create homeScreen shortcut. AppGuid: " + appGuid);
            CrashlyticsHelper.logException(ex);
            if (onFailure != null) {
                onFailure.setParam(ex);
            }
            Util.run(onFailure);
            throw ex;
        }
    }
}
