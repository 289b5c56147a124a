/*
 * Hands out increasing notification ids that continue across restarts by saving the last one given
 * out in shared preferences.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import valmeMex.valmeMex.helpers.Logger;

public class NotificationIdManager {
    private static final String NOTIFS_SHARED_PREFS = "notifs_shared_prefs";
    private static final String ID_PREF_NAME = "notification_id";
    private static final int INVALID_ID = -1;
    private static final int DEFAULT_ID = 0;
    private static int currentId = INVALID_ID;

    public static synchronized int getNextIntegerId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFS_SHARED_PREFS, Context.MODE_PRIVATE);
        // First call per process: a stored 5 makes currentId 6, which is saved and returned, and
        // currentId becomes 7, so the next call saves and returns 7.
        if (currentId == INVALID_ID) {
            currentId = prefs.getInt(ID_PREF_NAME, DEFAULT_ID) + 1;
            Logger.logDebug("loaded notification id from shared prefs: " + currentId);
        }
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(ID_PREF_NAME, currentId);
        prefEditor.apply();
        return currentId++;
    }
}
