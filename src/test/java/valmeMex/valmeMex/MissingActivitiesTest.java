/*
 * Tests the screens the app opens when it needs something outside its WebView: the built-in
 * barcode scanner, the missing-browser prompt and diagnostics. startNext turns a started intent
 * into a real activity after checking its target class, and clickOk confirms the latest dialog.
 * The scanner test builds an NV21 preview frame holding a QR code and pushes it through the shadow
 * camera's preview callback. It then hands the scanner's result back to the main activity and
 * checks the JavaScript callback that follows.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import valmeMex.valmeMex.activities.BarcodeScannerActivity;
import valmeMex.valmeMex.activities.DiagnosticsActivity;
import valmeMex.valmeMex.activities.MissingBrowserActivity;

/** The built-in barcode scanner, the missing-browser screen and diagnostics. */
public class MissingActivitiesTest extends AppTest {

    /**
     * Asserts that the intent is explicit for the expected class before building it, so a wrong
     * launch fails here with a clear message.
     */
    private <T extends Activity> T startNext(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void clickOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A camera preview frame (NV21) showing a QR code. */
    private static byte[] frameWithQrCode(String text, int width, int height) throws Exception {
        // The code is square and as tall as the frame; the offset below centres it horizontally,
        // which relies on width being at least height.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // NV21 stores a full-size luma plane followed by interleaved chroma at a quarter of the
        // size, which is 1.5 bytes per pixel. For 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // A luma of 255 gives a white background, and chroma 128 is neutral, so the image has no
        // colour.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // For 640x480, left is (640 - 480) / 2 = 80, which centres the 480-wide code.
        int left = (width - height) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < height; x++) {
                if (matrix.get(x, y)) {
                    // Only the luma plane is written, one byte per pixel at row y and column left
                    // + x.
                    frame[y * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void scanBarcodeGivesTheScannedTextToTheCallback() throws Exception {
        startLoaded();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The {0} in the callback is replaced by the scanned text, escaped for a single-quoted
        // JavaScript string.
        page("scanBarcode", "scanned('{0}')");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        BarcodeScannerActivity scanner = startNext(BarcodeScannerActivity.class, request);

        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized from the camera's own preview size so its layout matches the frame
        // the callback expects.
        shadowOf(camera).invokePreviewCallback(frameWithQrCode("it's scanned", size.width, size.height));
        idle();

        assertTrue(scanner.isFinishing());
        // The result is delivered to the main activity by hand, because the scanner was built on
        // its own and not launched by it.
        shadowOf(activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        // The apostrophe comes back escaped inside the quoted argument.
        assertEquals("scanned('it\\'s scanned')", lastJs());
    }

    @Test
    public void refusedCameraPermissionEndsTheScanner() {
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        // Called directly with a denied result and request code 0, in place of a real permission
        // prompt.
        scanner.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        clickOk();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void diagnosticsAreShownAndSentWithTheLog() {
        startLoaded();
        page("openDiagnosticsActivity");
        DiagnosticsActivity diagnostics = startNext(DiagnosticsActivity.class, shadowOf(activity).getNextStartedActivity());
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The shown text is the assertion message, so a failure prints what the dialog displayed.
        assertTrue(shown, shown.contains("Android version: ") && shown.contains("Appsheet version code"));

        clickOk();
        Intent chooser = shadowOf(diagnostics).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is attached as a content URI under the app's own authority.
        assertEquals("valmeMex.valmeMex", log.getAuthority());
    }

    @Test
    public void missingBrowserOffersChromeFromThePlayStore() {
        startLoaded();
        page("triggerChromeInstall");
        MissingBrowserActivity missingBrowser = startNext(MissingBrowserActivity.class, shadowOf(activity).getNextStartedActivity());
        clickOk();
        // Confirming the dialog opens the store page for the browser and finishes the screen.
        assertEquals(Uri.parse("market://details?id=com.android.chrome"), shadowOf(missingBrowser).getNextStartedActivity().getData());
        assertTrue(missingBrowser.isFinishing());
    }
}
