/*
 * Formats analytics events as JavaScript call strings of the form
 * JeeneeBrowserAPI.log.event(args). Scalar arguments go through String.format under Locale.US.
 * Barcode scan fields are gathered in a BarcodeScanArgs JSON object, which is passed as a single
 * object-literal argument. Each method only builds and returns the string and does not deliver it.
 */
package valmeMex.valmeMex.helpers;

import java.util.Locale;

import javax.annotation.CheckReturnValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JavaScript calls that log events on the client.
 */
class EventLogJSGenerator {

    /**
     * The event name and argument list are appended to this shared prefix.
     */
    private static final String CLIENT_ENDPOINT = "JeeneeBrowserAPI.log.";
    /**
     * Locale.US also keeps %d output in ASCII digits, which some locales would otherwise replace
     * with their own numerals.
     */
    private static final Locale locale = Locale.US; // uses to avoid ',' sign to split decimal places

    /**
     * For example, (true, 12, 3400, false) yields JeeneeBrowserAPI.log.videoTaken(true, 12, 3400,
     * false); %b writes true or false.
     */
    @CheckReturnValue
    static String getVideoTakenJS(boolean cameFromGallery, long duration, long size, boolean overDurationLimit) {
        return String.format(locale,
                CLIENT_ENDPOINT + "videoTaken(%b, %d, %d, %b)",
                cameFromGallery, duration, size, overDurationLimit);
    }

    @CheckReturnValue
    static String getAppSubscriptionJS(int countSoFar) {
        return String.format(locale, CLIENT_ENDPOINT + "appSubscription(%d)", countSoFar);
    }

    /**
     * This form leaves out torch, camera direction and symbology. The JSON text is inserted
     * without quotes, so the client reads barcodeScan({...}) as a call taking an object literal.
     */
    @CheckReturnValue
    static String getBarcodeScanJS(boolean isMLKitScanner, String scanMode, int modeChangeCount, boolean isScanSuccessful, float scanTimeTakenInSeconds) {
        BarcodeScanArgs args = new BarcodeScanArgs()
                .setScannerType(isMLKitScanner)
                .setScannerMode(scanMode)
                .setModeChangeCount(modeChangeCount)
                .setScanSucceeded(isScanSuccessful)
                .setTimeToScan(scanTimeTakenInSeconds);
        return String.format(locale, CLIENT_ENDPOINT + "barcodeScan(%s)", args.toString());
    }

    /**
     * Uses the same builder chain plus isTorchOn, cameraDirection and symbology.
     */
    @CheckReturnValue
    static String getBarcodeScanJS(boolean isMLKitScanner, String scanMode, int modeChangeCount, boolean isTorchOn, String cameraDirection, String symbology, boolean isScanSuccessful, float scanTimeTakenInSeconds) {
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
     * For example, 90 yields JeeneeBrowserAPI.log.cachedFileRecovered(90).
     */
    @CheckReturnValue
    static String getCachedFileRecoveredJS(long secondsInPending) {
        return String.format(locale, CLIENT_ENDPOINT + "cachedFileRecovered(%d)", secondsInPending);
    }

    /**
     * Writes the count of deleted files as a plain integer.
     */
    @CheckReturnValue
    static String getCachedFilesDeletedJS(int filesDeleted) {
        return String.format(locale, CLIENT_ENDPOINT + "cachedFilesDeleted(%d)", filesDeleted);
    }

    /**
     * Takes no arguments, so the string is a fixed concatenation with no formatting.
     */
    @CheckReturnValue
    static String getShortcutAppStartJS() {
        return CLIENT_ENDPOINT + "shortcutAppStart()";
    }

    //region nested class(es)
    private static class BarcodeScanArgs {
        /**
         * Accumulates the event fields; each setter adds one key and returns this so calls chain.
         */
        private final JSONObject args;

        public BarcodeScanArgs() {
            args = new JSONObject();
        }

        /**
         * Stores one of two fixed labels chosen by the flag, not the boolean itself.
         */
        public BarcodeScanArgs setScannerType(boolean isMLKitScanner) {
            // A failed put only prints the stack trace, and the builder is returned either way, so
            // one bad field never stops the event.
            try {
                args.put("scannerType", isMLKitScanner ? "MLKit scanner" : "Scandit");
            } catch (JSONException e) {
                // This shouldn't happen in an ideal scenario.
                e.printStackTrace();
            }

            return this;
        }

        /**
         * JSONObject.put with a null value removes the key, so a null scanMode leaves scannerMode
         * out of the output; the same holds for cameraDirection and symbology.
         */
        public BarcodeScanArgs setScannerMode(String scanMode) {
            try {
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

        /**
         * The float is widened to double before it is stored, so 1.2f appears as
         * 1.2000000476837158. A NaN or infinite value makes put throw, and the key is then left
         * out while the chain continues.
         */
        public BarcodeScanArgs setTimeToScan(float timeToScan) {
            try {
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
