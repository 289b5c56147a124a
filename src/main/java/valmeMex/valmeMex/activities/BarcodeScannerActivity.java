/*
 * Scans one barcode from the live camera preview and returns its raw text to the caller. Once the
 * camera permission is granted, initializeScanner builds the ML Kit client and the layout.
 * startCamera then opens the front or back camera named by the stored preference and sends every
 * preview frame to onPreviewFrame, which hands it to the scanner asynchronously. onBarcodes takes
 * the first barcode that passes the focused-area check, logs a scan event, puts the text and the
 * caller's callback in a RESULT_OK intent and finishes. isDone stops later frames and results from
 * producing a second answer; the camera is released in onPause and reopened in onResume.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.BarcodeScanMode;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;

/**
 * The built-in barcode scanner: ML Kit reads the frames of the device camera.
 */
public class BarcodeScannerActivity extends BaseActivity implements Camera.PreviewCallback {

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 0;

    /**
     * Taken from the starting intent and put unchanged into the result, so the caller can match
     * the scan to its request.
     */
    private String callback;
    private Camera camera;
    /**
     * Read each time a camera is opened; frames are interpreted with this size, so startCamera
     * replaces it whenever the camera is reopened.
     */
    private Camera.Size previewSize;
    private SurfaceView previewView;
    private ImageButton scanModeButton;
    private BarcodeScanner scanner;

    private BarcodeScanMode scanMode;
    /**
     * Set by the first accepted barcode. Frames and ML Kit results that arrive after it are
     * ignored, because finish() does not stop them at once.
     */
    private boolean isDone;
    private boolean isTorchOn;
    /**
     * Counts the user's scan-mode toggles during this session; the count is sent with the scan
     * event.
     */
    private int modeChangeCounter = 0;
    /**
     * Set when the scanner is initialised, not when the activity is created; logged durations
     * count from this moment.
     */
    private long startTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callback = getIntent().getStringExtra(ScanActivity.CALLBACK_EXTRA_KEY);

        // The scanner, layout and camera are set up only after a successful permission result. On
        // refusal, both the dialog's button and its dismissal close the activity.
        explicitlyRequestPermission(Collections.singletonList(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE, (rawResults, overallResult) -> {
            if (overallResult.isSuccess()) {
                initializeScanner();
            } else {
                displayErrorDialog(getString(R.string.permission_not_granted_dialog_title), Util.getStringWithAppName(R.string.permission_not_granted_scanner), getString(R.string.permission_not_granted_ok_text),
                        (DialogInterface dialog, int which) -> finish(),
                        dialog -> finish());
            }
        });
    }

    private void initializeScanner() {
        startTimestamp = System.currentTimeMillis();
        // scanner stays null until this point, which lets onResume and onDestroy tell whether
        // initialisation has run.
        scanner = BarcodeScanning.getClient();

        setContentView(R.layout.activity_barcode_scanner);
        previewView = findViewById(R.id.barcode_scanner_preview);
        scanModeButton = findViewById(R.id.barcode_scanner_mode_button);

        findViewById(R.id.barcode_scanner_switch_camera_button).setOnClickListener(v -> {
            // The stored direction is flipped first, because startCamera reads the preference to
            // choose which camera to open.
            SharedPrefUtils.getInstance().setBarcodeScannerCameraDirection(!SharedPrefUtils.getInstance().isBarcodeScannerCameraFront());
            startCamera();
        });
        findViewById(R.id.barcode_scanner_torch_button).setOnClickListener(v -> {
            // isTorchOn flips even when the device lacks that flash mode, so the logged torch
            // state follows the button.
            isTorchOn = !isTorchOn;
            applyTorch();
        });
        scanModeButton.setOnClickListener(v -> {
            modeChangeCounter += 1;
            // FULL_SCREEN switches to FOCUSED_SCAN, and any other mode switches to FULL_SCREEN.
            BarcodeScanMode newMode = scanMode == BarcodeScanMode.FULL_SCREEN ? BarcodeScanMode.FOCUSED_SCAN : BarcodeScanMode.FULL_SCREEN;
            setScanMode(newMode);
            SharedPrefUtils.getInstance().setBarcodeScannerMode(newMode);
        });

        // Must run before the first frame, because isInScanningArea and the event logs read
        // scanMode.
        setScanMode(SharedPrefUtils.getInstance().getBarcodeScannerMode());
        // Opening the camera here and again in surfaceCreated is handled, because startCamera
        // releases any open camera first.
        startCamera();
        // the surface is created after the layout is set: bind the preview to it then
        previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    private void setScanMode(BarcodeScanMode scanMode) {
        this.scanMode = scanMode;
        // The button shows the icon of the mode it switches to, so the focus icon appears while in
        // full-screen mode.
        scanModeButton.setImageResource(scanMode == BarcodeScanMode.FULL_SCREEN
                ? R.drawable.barcode_scan_focus_icon : R.drawable.barcode_scan_fullscreen_icon);
    }

    private void startCamera() {
        // Releasing first means repeated calls from the switch button, surface creation and resume
        // never leave two cameras open.
        stopCamera();
        int facing = SharedPrefUtils.getInstance().isBarcodeScannerCameraFront()
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Falls back to camera 0 when no camera faces the wanted way, for example a device with
        // only a back camera when the front one is asked for.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
            // The preview size is read before the preview starts, so the first frame already has a
            // size to be interpreted with.
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(previewView.getHolder());
            camera.setPreviewCallback(this);
            // Applied on every open, so the torch state carries over when the camera is switched
            // or reopened.
            applyTorch();
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger.logDebugException("failed to start the camera", e);
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame reaches onPreviewFrame from a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void applyTorch() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = isTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> flashModes = parameters.getSupportedFlashModes();
            // The mode is set only when the device lists it; getSupportedFlashModes returns null
            // for cameras without a flash.
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (isDone) {
            return;
        }
        // Copied to a local so the ML Kit callback uses the size this frame was taken with, even
        // if the camera is reopened in the meantime.
        Camera.Size size = previewSize;
        // Rotation 0 passes frames in sensor orientation, so the width, height and bounding boxes
        // are all in that orientation.
        InputImage image = InputImage.fromByteArray(data, size.width, size.height, 0, InputImage.IMAGE_FORMAT_NV21);
        // Only successes are handled; a frame whose processing fails is dropped and the next frame
        // is tried.
        scanner.process(image).addOnSuccessListener(barcodes -> onBarcodes(barcodes, size.width, size.height));
    }

    private void onBarcodes(List<Barcode> barcodes, int width, int height) {
        for (Barcode barcode : barcodes) {
            // isDone is checked inside the loop too, so only the first matching barcode of a frame
            // is returned.
            if (isDone || !isInScanningArea(barcode.getBoundingBox(), width, height)) {
                continue;
            }
            isDone = true;

            EventLogManager.getInstance().logBarcodeScanEvent(true, scanMode.toString(), modeChangeCounter, isTorchOn,
                    getCameraDirection(), Util.getBarcodeFormat(barcode.getFormat()), true, getTimeSinceStart());

            Intent result = new Intent();
            result.putExtra(ScanActivity.SCANNED_TEXT_KEY, barcode.getRawValue());
            result.putExtra(ScanActivity.CALLBACK_EXTRA_KEY, callback);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    // A focused scan only takes barcodes whose centre is in the middle third of the frame
    private boolean isInScanningArea(Rect box, int width, int height) {
        // Full-screen mode, or a barcode without a bounding box, accepts every barcode.
        if (scanMode != BarcodeScanMode.FOCUSED_SCAN || box == null) {
            return true;
        }
        // For a 640x480 frame the area is x 213 to 426 and y 160 to 320. A box centred at (100,
        // 240) is therefore skipped, and one centred at (320, 240) is taken.
        return new Rect(width / 3, height / 3, width * 2 / 3, height * 2 / 3).contains(box.centerX(), box.centerY());
    }

    @Override
    public void onBackPressed() {
        // scanMode is still null if back is pressed before the permission was granted, so an empty
        // mode is logged. The false flag marks the scan as cancelled.
        EventLogManager.getInstance().logBarcodeScanEvent(true, scanMode != null ? scanMode.toString() : "", modeChangeCounter, isTorchOn,
                getCameraDirection(), "", false, getTimeSinceStart());
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera only after initialisation has run and onPause has released it.
        if (scanner != null && camera == null) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        // Released before super.onPause, so the camera is not held while the activity is in the
        // background.
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (scanner != null) {
            scanner.close();
        }
        super.onDestroy();
    }

    private String getCameraDirection() {
        return SharedPrefUtils.getInstance().isBarcodeScannerCameraFront() ? "front" : "back";
    }

    private float getTimeSinceStart() {
        // Converts milliseconds to seconds as a float: 2500 ms is logged as 2.5.
        return (System.currentTimeMillis() - startTimestamp) / 1000f;
    }
}
