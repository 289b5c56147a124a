package valmeMex.valmeMex.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;

/**
 * Acts only on a "referrer" extra that passes Util.isGuid. Any other value is logged and otherwise
 * ignored, so no shortcut is created and no activity is launched.
 */
public class InstallBroadcastReceiver extends BroadcastReceiver {

    private static final String REFERRER_EXTRA_KEY = "referrer";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String referrer = intent.getStringExtra(REFERRER_EXTRA_KEY);
        // A missing or empty extra is expected and only logged, never treated as an error.
        if (Util.isNullOrEmpty(referrer)) {
            Logger.logDebug("referrer extra is null or empty - not automatically creating a shortcut");
        } else if (Util.isGuid(referrer)) {
            // persist the fact that the app was launched
            SharedPrefUtils.getInstance().setFirstLaunch();

            // create a homescreen shortcut
            HomescreenShortcutManager.createHomescreenShortcutWithToast(context, referrer);

            // create an intent to launch MainActivity
            Intent activityIntent = new Intent(context, MainActivity.class);

            // add the appid to the intent
            activityIntent.putExtra("appid", referrer);

            // a new task is needed when starting an activity from a receiver
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);

        } else {
            // The raw value is logged so a malformed referrer can be seen while debugging.
            Logger.logDebug("referrer extra is not a guid, but: " + referrer);
        }
    }
}
