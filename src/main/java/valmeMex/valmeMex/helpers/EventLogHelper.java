package valmeMex.valmeMex.helpers;

import java.util.Locale;

import javax.annotation.CheckReturnValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JavaScript call strings for the client log object. Each method returns the text and does
 * not run it.
 */
public class EventLogHelper {

    private static final String CLIENT_ENDPOINT = "JeeneeBrowserAPI.log.";
    private static final Locale locale = Locale.US; // uses to avoid ',' sign to split decimal places

    /**
     * Event ID : videoTaken
     * <ul>
     *     <li>Arguments: cameFromGallery {@code boolean}, duration {@code long}, size {@code long}, overDurationLimit {@code boolean}</li>
     * </ul>
     */
    @CheckReturnValue
    public static String getVideoTakenJS(boolean cameFromGallery, long duration, long size, boolean overDurationLimit) {
        // %b prints true or false and %d prints a plain integer, e.g. videoTaken(false, 12, 2048,
        // true).
        return String.format(locale,
                CLIENT_ENDPOINT + "videoTaken(%b, %d, %d, %b)",
                cameFromGallery, duration, size, overDurationLimit);
    }

    /**
     * Event ID: appSubscription
     * <ul>
     *     <li> Arguments: countSoFar {@code int}</li>
     * </ul>
     */
    @CheckReturnValue
    public static String getAppSubscriptionJS(int countSoFar) {
        // For example, a count of 3 gives appSubscription(3).
        return String.format(locale, CLIENT_ENDPOINT + "appSubscription(%d)", countSoFar);
    }

    /**
     * Event ID: barcodeScan
     */
    @CheckReturnValue
    public static String getBarcodeScanJS(boolean isMLKitScanner, String scanMode, int modeChangeCount, boolean isScanSuccessful, float scanTimeTakenInSeconds) {
        BarcodeScanArgs args = new BarcodeScanArgs()
                .setScannerType(isMLKitScanner)
                .setScannerMode(scanMode)
                .setModeChangeCount(modeChangeCount)
                .setScanSucceeded(isScanSuccessful)
                .setTimeToScan(scanTimeTakenInSeconds);
        // The whole JSON object is passed as a single argument, e.g.
        // barcodeScan({"scanSucceeded":true,...}).
        return String.format(locale, CLIENT_ENDPOINT + "barcodeScan(%s)", args.toString());
    }

    /**
     * Event ID: barcodeScan, including torch status, camera direction and symbology
     */
    @CheckReturnValue
    public static String getBarcodeScanJS(boolean isMLKitScanner, String scanMode, int modeChangeCount, boolean isTorchOn, String cameraDirection, String symbology, boolean isScanSuccessful, float scanTimeTakenInSeconds) {
        // Adds torch, camera direction and symbology keys. A null string value leaves its key out
        // of the JSON.
        BarcodeScanArgs args = new BarcodeScanArgs()
                .setScannerType(isMLKitScanner)
                .setScannerMode(scanMode)
                .setModeChangeCount(modeChangeCount)
                .setTorchStatus(isTorchOn)
                .setCameraDirection(cameraDirection)
                .setSymbology(symbology)
                .setScanSucceeded(isScanSuccessful)
                .setTimeToScan(scanTimeTakenInSeconds);
        return String.format(locale, CLIENT_ENDPOINT + "barcodeScan(%s)", args.toString());
    }

    /**
     * Event ID: shortcutAppStart
     */
    @CheckReturnValue
    public static String getShortcutAppStartJS() {
        // Takes no arguments, so no formatting is needed.
        return CLIENT_ENDPOINT + "shortcutAppStart()";
    }

    //region nested class(es)
    private static class BarcodeScanArgs {
        /**
         * Collects event arguments as JSON. Each setter returns this so the calls can chain.
         */
        private final JSONObject args;

        public BarcodeScanArgs() {
            args = new JSONObject();
        }

        public BarcodeScanArgs setScannerType(boolean isMLKitScanner) {
            try {
                // The flag is stored as one of two scanner names, not as true or false.
                args.put("scannerType", isMLKitScanner ? "MLKit scanner" : "Scandit");
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        public BarcodeScanArgs setScannerMode(String scanMode) {
            try {
                // A null scanMode removes the key instead of storing null.
                args.put("scannerMode", scanMode);
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        public BarcodeScanArgs setModeChangeCount(int modeChangeCount) {
            try {
                args.put("modeChangeCount", modeChangeCount);
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        public BarcodeScanArgs setTorchStatus(boolean isTorchOn) {
            try {
                args.put("isTorchOn", isTorchOn);
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        public BarcodeScanArgs setCameraDirection(String cameraDirection) {
            try {
                args.put("cameraDirection", cameraDirection);
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        public BarcodeScanArgs setSymbology(String symbology) {
            try {
                args.put("symbology", symbology);
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        public BarcodeScanArgs setScanSucceeded(boolean isScanSuccessful) {
            try {
                args.put("scanSucceeded", isScanSuccessful);
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        public BarcodeScanArgs setTimeToScan(float timeToScan) {
            try {
                // The float widens to double, so 0.1f is written as 0.10000000149011612. A NaN or
                // infinite time throws, and the key is then left out.
                args.put("timeToScan", timeToScan);
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        @Override
        public String toString() {
            return args.toString();
        }
    }

    //endregion
}
