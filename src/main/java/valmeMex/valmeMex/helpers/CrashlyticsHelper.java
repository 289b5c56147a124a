/*
 * Static wrappers around the Firebase Crashlytics singleton that enable collection, tag reports
 * with custom keys and a user id, and record exceptions and log lines. Each wrapper first asks
 * shouldTrack, which returns false, so as written every call returns without reaching Crashlytics.
 */
package valmeMex.valmeMex.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsHelper {
    private static final String CRASHLYTICS_APP_NAME_KEY = "App name";
    private static final String CRASHLYTICS_APP_GUID_KEY = "App guid";

    public static void enable() {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
    }

    public static void setAppName(String appName) {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_APP_NAME_KEY, appName);
        }
    }

    public static void setAppGuid(String appGuid) {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_APP_GUID_KEY, appGuid);
        }
    }

    public static void logException(Throwable e) {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void setUserId(String id) {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().setUserId(id);
        }
    }

    public static void log(String message) {
        if (shouldTrack()) {
            // Only log catches an IllegalStateException from the Crashlytics call; it prints the
            // exception instead of passing it to the caller.
            try {
                FirebaseCrashlytics.getInstance().log(message);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is the one gate for all six wrappers, so changing its result turns all reporting on or
     * off together.
     */
    private static boolean shouldTrack() {
        return false;
    }
}
