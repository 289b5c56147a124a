/*
 * Camera barcode scanning screen that returns the first recognized code to its caller. onCreate
 * reads the callback string and API key from the launching intent and asks for camera permission;
 * only when it is granted does initializePicker build the scan settings, the picker view and a
 * toggle button over it. The toggle switches between full-screen and focused scanning through
 * setScanMode and saves the choice in shared preferences, so the next scan opens in the same mode.
 * didScan finishes with RESULT_OK carrying the scanned text and the original callback, while back
 * press finishes with RESULT_CANCELED; both log the mode, toggle count and elapsed seconds.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.barcodepicker.OnScanListener;
import com.scandit.barcodepicker.ScanOverlay;
import com.scandit.barcodepicker.ScanSession;
import com.scandit.barcodepicker.ScanSettings;
import com.scandit.barcodepicker.ScanditLicense;
import com.scandit.recognition.Barcode;

import java.util.Collections;
import java.util.List;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.BarcodeScanMode;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;

public class ScanActivity extends BaseActivity implements OnScanListener {

    /**
     * Result extra that holds the decoded barcode text.
     */
    public static final String SCANNED_TEXT_KEY = "text";

    /**
     * Read from the launching intent and copied unchanged into the result, so the caller gets back
     * the same value it sent.
     */
    public static final String CALLBACK_EXTRA_KEY = "callback";
    /**
     * Intent extra with the license key passed to ScanditLicense.setAppKey before the picker is
     * built.
     */
    public static final String CUSTOM_API_KEY_KEY = "custom_api_key";

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 0;

    private String callback;
    private String scanditKey;

    private BarcodePicker picker;
    private ImageButton scanModeButton;

    private BarcodeScanMode scanMode;
    /**
     * Set once the first code is handled; didScan ignores later callbacks, so setResult and finish
     * run at most once.
     */
    private boolean isDone;

    /**
     * Counts toggle-button taps during this screen's life and is reported in the scan event log.
     */
    private int modeChangeCounter = 0;
    /**
     * Kept after the picker is created because setScanMode edits the scanning areas on this same
     * object and reapplies it.
     */
    private ScanSettings settings;
    /**
     * Set when the picker is initialized rather than at creation, so logged durations exclude time
     * spent on the permission prompt.
     */
    private long startTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callback = getIntent().getStringExtra(CALLBACK_EXTRA_KEY);
        scanditKey = getIntent().getStringExtra(CUSTOM_API_KEY_KEY);
        isDone = false;

        // The picker is built only from this callback; until then picker is null, which onResume
        // and onPause check for.
        explicitlyRequestPermission(Collections.singletonList(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE, new PermissionResultCallback() {
            @Override
            public void onPermissionResult(int[] rawResults, Status overallResult) {
                if (overallResult.isSuccess()) {
                    initializePicker();
                } else {
                    // Without camera access the screen cannot scan, so both confirming and
                    // cancelling the dialog close the activity without setting a result, leaving
                    // the default canceled result.
                    displayErrorDialog(getString(R.string.permission_not_granted_dialog_title), Util.getStringWithAppName(R.string.permission_not_granted_scanner), getString(R.string.permission_not_granted_ok_text),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                }
            }
        });
    }

    private void initializePicker() {
        startTimestamp = System.currentTimeMillis();
        // The license key is set before the BarcodePicker is constructed below.
        ScanditLicense.setAppKey(scanditKey);

        settings = ScanSettings.create();
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODABAR, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE128, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE39, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_DATA_MATRIX, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN13, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN8, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_QR, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPCE, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPCA, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_PDF417, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE93, true);

        // Accept symbol counts from 4 to 40 for Code 128 and Code 39.
        short[] activeSymbolCounts = {
                4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40
        };
        settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE128).setActiveSymbolCounts(
                activeSymbolCounts);

        settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE39).setActiveSymbolCounts(
                activeSymbolCounts);

        // Also recognize color-inverted QR codes.
        settings.getSymbologySettings(Barcode.SYMBOLOGY_QR).setColorInvertedEnabled(true);

        // Also recognize color-inverted Data Matrix codes.
        settings.getSymbologySettings(Barcode.SYMBOLOGY_DATA_MATRIX).setColorInvertedEnabled(true);

        picker = new BarcodePicker(this, settings);
        picker.setOnScanListener(this);

        ScanOverlay overlayView = picker.getOverlayView();
        overlayView.setCameraSwitchVisibility(2);
        overlayView.setTorchEnabled(true);

        scanModeButton = new ImageButton(this);
        scanModeButton.setBackgroundResource(R.drawable.round_button);
        scanModeButton.setContentDescription(getString(R.string.scan_mode_button));
        scanModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the two modes; any mode other than FULL_SCREEN switches
                // to FULL_SCREEN.
                modeChangeCounter += 1;
                BarcodeScanMode newMode;
                if (scanMode == BarcodeScanMode.FULL_SCREEN) {
                    newMode = BarcodeScanMode.FOCUSED_SCAN;
                } else {
                    newMode = BarcodeScanMode.FULL_SCREEN;
                }

                ScanActivity.this.setScanMode(newMode);
                // Persisting the new mode makes initializePicker start the next scan in it.
                SharedPrefUtils.getInstance().setBarcodeScannerMode(newMode);
            }
        });
        // Converts the button size to pixels: on a 480 dpi screen 40 becomes 40 * 480 / 160 = 120
        // px, and the 15 margin becomes 45 px.
        int sideLength = pixelsToDp(40);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sideLength, sideLength);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int margin = pixelsToDp(15);
        params.setMargins(margin, margin, margin, margin);
        overlayView.addView(scanModeButton, params);

        // Must run after picker and scanModeButton exist, since setScanMode changes both; scanMode
        // is still null here, so the early return never skips this first call.
        setScanMode(SharedPrefUtils.getInstance().getBarcodeScannerMode());

        setContentView(picker);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline using integer math, so any fraction is
     * truncated.
     */
    private int pixelsToDp(int px) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return px * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Width over height in pixels; below 1 in portrait, e.g. 1080 / 1920 = 0.5625.
     */
    private float getDisplayRatio() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels / (float) metrics.heightPixels;
    }

    /**
     * Updates the toggle icon, viewfinder size and scanning areas for the given mode, then
     * reapplies the settings to the running picker; calling it with the current mode does nothing.
     */
    private void setScanMode(BarcodeScanMode scanMode) {
        if (this.scanMode == scanMode) {
            return;
        }

        this.scanMode = scanMode;

        RectF primaryScanningArea = null;
        RectF secondaryScanningArea = null;
        switch (scanMode) {
            case FULL_SCREEN:
                scanModeButton.setImageResource(R.drawable.barcode_scan_focus_icon);

                // Full screen uses the whole frame, in relative coordinates, for both areas.
                primaryScanningArea = new RectF(0, 0, 1, 1);
                secondaryScanningArea = new RectF(0, 0, 1, 1);

                picker.getOverlayView().setViewfinderPortraitDimension(0.85f, 0.80f);
                picker.getOverlayView().setViewfinderLandscapeDimension(0.85f, 0.65f);
                break;

            case FOCUSED_SCAN:
                scanModeButton.setImageResource(R.drawable.barcode_scan_fullscreen_icon);

                // The focused area is one third of the width; its height fraction is scaled by
                // width/height so the box is square in pixels. On 1080 x 1920, ratio * size =
                // 0.1875, giving top 0.40625 and bottom 0.59375, i.e. 360 x 360 px.
                float ratio = getDisplayRatio();
                float size = 1 / 3.0f;
                primaryScanningArea = new RectF(0.3333333333f, (1 - ratio * size) / 2,
                        0.6666666666f, (1 + ratio * size) / 2);

                // centered square for landscape
                secondaryScanningArea = new RectF(0.5f - size / 2, 0.5f - size / 2,
                        0.5f + size / 2, 0.5f + size / 2);

                picker.getOverlayView().setViewfinderPortraitDimension(0.33333333333f, ratio * size);
                picker.getOverlayView().setViewfinderLandscapeDimension(0.33333333333f, 0.33333333333f);
                break;


            // An unexpected mode is logged and reported; the field has already been updated, but
            // the previously applied scanning areas stay in effect.
            default:
                Logger.logDebug("Invalid BarcodeScanMode: " + scanMode);
                CrashlyticsHelper.logException(new Throwable("Invalid BarcodeScanMode: " + scanMode));
                return;
        }

        settings.setActiveScanningArea(1, primaryScanningArea);
        settings.setActiveScanningArea(0, secondaryScanningArea);

        // Pushes the edited areas to the live picker; without this the mode change would not reach
        // the scanner.
        picker.applyScanSettings(settings);
    }

    @Override
    public void didScan(ScanSession scanSession) {
        if (isDone) {
            return;
        }

        final List<Barcode> newlyRecognizedCodes = scanSession.getNewlyRecognizedCodes();
        if (newlyRecognizedCodes.size() > 0) {
            isDone = true;

            // Only the first code of the batch is returned, even if several were recognized in the
            // same session update.
            String barcode = newlyRecognizedCodes.get(0).getData();

            EventLogManager.getInstance().logBarcodeScanEvent(false, scanMode.toString(), modeChangeCounter, true, getTimeSinceStart());

            Intent result = new Intent();
            result.putExtra(SCANNED_TEXT_KEY, barcode);
            result.putExtra(CALLBACK_EXTRA_KEY, callback);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // scanMode is null if the picker was never initialized, e.g. after a permission refusal,
        // so an empty string is logged instead.
        EventLogManager.getInstance().logBarcodeScanEvent(false, scanMode != null ? scanMode.toString() : "", modeChangeCounter, false, getTimeSinceStart());
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onResume() {
        // Scanning follows the activity lifecycle, starting on resume and stopping on pause, once
        // the picker exists.
        if (picker != null) {
            picker.startScanning();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (picker != null) {
            picker.stopScanning();
        }
        super.onPause();
    }

    /**
     * Elapsed seconds since initializePicker as a float, e.g. 2500 ms gives 2.5.
     */
    private float getTimeSinceStart() {
        return (System.currentTimeMillis() - startTimestamp) / 1000f;
    }
}
