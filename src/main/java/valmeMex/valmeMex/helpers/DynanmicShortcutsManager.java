/*
 * Keeps the launcher's dynamic shortcuts as a short list of app ids, at most three.
 * createDynamicShortcut works out the new id list on the calling thread from the current dynamic
 * shortcuts. A ThreadPoolManager worker then fetches each app's label and icon over the network,
 * builds ShortcutInfo objects and replaces the whole set with setDynamicShortcuts.
 * recreateShortcutIfExistsWithWrongName removes a shortcut whose stored short label differs from
 * the given one and rebuilds it through the same path.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.Util;

public class DynanmicShortcutsManager {
    private static final String APP_GALLERY_ID = "YOUR_APP_GALLERY_ID"; //will not be added to Dynamic app shortcuts
    private static final int MAX_DYNAMIC_SHORTCUTS = 3;

    public static void createDynamicShortcut(final Context context, String appId) {
        // ShortcutManager and dynamic shortcuts need API 25 (N_MR1), so older devices do nothing
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        if (appId.equals(APP_GALLERY_ID)) {
            return;
        }

        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            Logger.logDebug("shortcutManager null error");
            return;
        }

        List<String> shortcutsIds = new ArrayList<>();
        List<ShortcutInfo> shortcutInfos = shortcutManager.getDynamicShortcuts();
        // Copies the existing ids in the order ShortcutManager returns them; if the id is already
        // present, the method ends with no change.
        for (ShortcutInfo info : shortcutInfos) {
            if (info.getId().equals(appId)) {
                return; //shortcut already added
            } else {
                shortcutsIds.add(info.getId());
            }
        }

        // Drops the first id to make room, so existing [a, b, c] plus d becomes [b, c, d].
        if (shortcutsIds.size() >= MAX_DYNAMIC_SHORTCUTS) {
            shortcutsIds.remove(0);
        }

        shortcutsIds.add(appId);

        final List<String> shortcutsIdsToAdd = shortcutsIds;

        // Network calls and bitmap decoding run off the calling thread. Any failure, including
        // being offline, is only printed, and the existing shortcuts stay as they were.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ShortcutInfo> shortcutInfos = crateDynamicShortcutInfos(context, shortcutsIdsToAdd);
                    // setDynamicShortcuts replaces the whole set, so ids whose info could not be
                    // built disappear from the launcher.
                    boolean success = shortcutManager.setDynamicShortcuts(shortcutInfos);
                    Logger.logDebug("created shortcut, success: " + success);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private static List<ShortcutInfo> crateDynamicShortcutInfos(Context context, List<String> appNames) throws Exception {
        // Checks connectivity once for the whole batch, using the application context rather than
        // the one passed in.
        if (!Util.isConnectedToInternet(AppSheetApplication.getContext())) {
            throw new Exception("offline. can't get shortcut info.");
        }

        List<ShortcutInfo> shortcutInfos = new ArrayList<>();

        for (String appId : appNames) {
            ShortcutInfo shortcutInfo = createDynamicShortcutInfo(context, appId);
            if (shortcutInfo != null) {
                shortcutInfos.add(shortcutInfo);
            }
        }

        return shortcutInfos;
    }

    private static ShortcutInfo createDynamicShortcutInfo(Context context, String appId) throws Exception {
        // This is a blocking network call; a null body means no shortcut is built for this id.
        final AppSheetShortcutInfo info = (AppSheetShortcutInfo) Services.APPSHEET.getShortcutInfo(appId).execute().body();

        if (info == null || Util.isNullOrEmpty(info.IconUrl)) {
            Logger.logDebug("no IconUrl, can't create shortcut for " + appId);
            return null;
        }

        Response response = FileDownloader.downloadFileSync(info.IconUrl, null);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // Otherwise the Bitmap will be scaled down relative to density (instead of pixels) and appear too big.
        final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream(), new Rect(0, 0, 0, 0), options);
        response.close();
        final ShortcutInfo shortcut = new ShortcutInfo.Builder(context, appId)
                .setShortLabel(info.HomescreenAppName)
                .setLongLabel(info.HomescreenAppName)
                .setIcon(Icon.createWithBitmap(bitmap))
                .setIntent(new Intent(Intent.ACTION_VIEW, HomescreenShortcutManager.createAppSheetUriToStartApp(appId)))
                .build();

        return shortcut;
    }

    /**
     * Acts only on a dynamic shortcut with the same id whose stored short label is non-null and
     * differs from the given one. That shortcut is removed first, so createDynamicShortcut no
     * longer finds the id and adds it back at the end of the list with freshly fetched data.
     */
    public static void recreateShortcutIfExistsWithWrongName(Context context, ShortcutInfo shortcutInfo) {
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            return;
        }

        List<ShortcutInfo> shortcutInfos = shortcutManager.getDynamicShortcuts();
        for (ShortcutInfo info : shortcutInfos) {
            if (info.getId().equals(shortcutInfo.getId())) {
                CharSequence oldName = info.getShortLabel();
                if (oldName != null && !oldName.equals(shortcutInfo.getShortLabel())) {
                    List<String> appIds = new ArrayList<>();
                    appIds.add(shortcutInfo.getId());
                    shortcutManager.removeDynamicShortcuts(appIds);
                    createDynamicShortcut(context, shortcutInfo.getId());
                }
            }
        }
    }
}
