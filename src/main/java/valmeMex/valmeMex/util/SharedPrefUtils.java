/*
 * Wraps one private SharedPreferences file that holds app flags: the first-launch marker, a
 * referrer identifier and barcode scanner settings. The single instance is created eagerly and
 * opens the file through AppSheetApplication.getContext() when the class loads. Every setter uses
 * apply, which updates memory at once and writes to disk in the background.
 */
package valmeMex.valmeMex.util;

import android.content.Context;
import android.content.SharedPreferences;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.generic.BarcodeScanMode;

public class SharedPrefUtils {

    private static final String SHARED_PREFS_FIRST_LAUNCH_KEY = "shared_prefs_first_launch_key";
    private static final String SHARED_PREFS_REFERRER_KEY = "shared_prefs_referrer_key";
    private static final String BARCODE_SCANNER_MODE_KEY = "barcode_scanner_mode_key";
    private static final String BARCODE_SCANNER_CAMERA_DIRECTION_KEY = "barcode_scanner_camera_direction_key";
    private static final String EXTERNAL_SERVICES_SETTINGS_KEY = "external_services_settings_key";
    private static final String MAIN_PREFERENCES = "main_preferences";

    private static final SharedPrefUtils INSTANCE
            = new SharedPrefUtils();

    private SharedPreferences mPrefs = AppSheetApplication.getContext().getSharedPreferences(MAIN_PREFERENCES, Context.MODE_PRIVATE);

    private SharedPrefUtils() {
    }

    public static SharedPrefUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Despite the name, this records that the first launch is over by storing false; isFirstLaunch
     * reports true until then.
     */
    public void setFirstLaunch() {
        mPrefs.edit().putBoolean(SHARED_PREFS_FIRST_LAUNCH_KEY, false).apply();
    }

    public boolean isFirstLaunch() {
        return mPrefs.getBoolean(SHARED_PREFS_FIRST_LAUNCH_KEY, true);
    }

    public void setReferrerGuid(String guid) {
        mPrefs.edit().putString(SHARED_PREFS_REFERRER_KEY, guid).apply();
    }

    /**
     * Tells a stored empty value apart from no value, which getReferrerGuid alone cannot do
     * because it returns "" when nothing is stored.
     */
    public boolean hasReferrerGuid() {
        return mPrefs.contains(SHARED_PREFS_REFERRER_KEY);
    }

    public String getReferrerGuid() {
        return mPrefs.getString(SHARED_PREFS_REFERRER_KEY, "");
    }

    public void setBarcodeScannerMode(BarcodeScanMode scanMode) {
        // The mode is stored as toString text and read back with valueOf, so this relies on
        // toString returning the constant's name. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        mPrefs.edit().putString(BARCODE_SCANNER_MODE_KEY, scanMode.toString()).apply();
    }

    public BarcodeScanMode getBarcodeScannerMode() {
        return BarcodeScanMode.valueOf(mPrefs.getString(BARCODE_SCANNER_MODE_KEY,
                BarcodeScanMode.FULL_SCREEN.toString()));
    }

    public void setBarcodeScannerCameraDirection(boolean isFront) {
        mPrefs.edit().putBoolean(BARCODE_SCANNER_CAMERA_DIRECTION_KEY, isFront).apply();
    }

    /**
     * The default of false selects the back camera until a choice is saved.
     */
    public boolean isBarcodeScannerCameraFront() {
        return mPrefs.getBoolean(BARCODE_SCANNER_CAMERA_DIRECTION_KEY, false);
    }

}
