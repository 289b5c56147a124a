/*
 * Drives scanning, NFC, location and speech through the JeeneeAndroid interface and checks the
 * JavaScript each feature hands back to the page, including refusals. Each test starts the loaded
 * activity, sets up the Robolectric shadow state a device would have, and calls the page method
 * with a callback template. It then plays the system's side: a finished scan activity, an NFC
 * intent, simulated location fixes, recogniser events or a denied permission result. Results from
 * other activities and permission answers are delivered by hand, because nothing routes them in
 * the test.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import com.scandit.barcodepicker.ScanSession;
import com.scandit.recognition.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;

import valmeMex.valmeMex.activities.ScanActivity;

/** Scandit scanning, NFC, location and speech, with their permission paths. */
public class DeviceFeaturesTest extends AppTest {

    @Test
    public void scanditScannerStartsBehindItsRefusedLicence() {
        startLoaded();
        page("scanCode", "scanned('{0}')", "customer-key");
        // scanCode starts ScanActivity for a result; the same intent is used both to build the
        // scanner and to route its result back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), request.getComponent().getClassName());
        // The camera permission is granted before the scanner activity is built.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, request).setup().get();
        // With this key the licence check logs a refusal, yet the scanner still accepts scans.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("ScanditLicense").get(0).msg.contains("refused"));

        // didScan is called directly with one barcode, as the scanning library would call it.
        scanner.didScan(new ScanSession(Collections.singletonList(new Barcode("4006381333931"))));
        assertTrue(scanner.isFinishing());
        // Robolectric does not pass results between activities, so the scanner's result code and
        // intent are delivered to MainActivity by hand.
        shadowOf(activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        assertEquals("scanned('4006381333931')", lastJs());
    }

    @Test
    public void nfcScanReadsTheTagsRecordsAndNfcLinksOpenApps() {
        startLoaded();
        // NFC must be both present and enabled before startNFCScan begins a scan.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);

        page("startNFCScan", "nfcRead('{0}')");
        assertEquals("Ready to scan", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // startNFCScan sets up dispatch through the adapter; the intent saved in its PendingIntent
        // is the one a tag would arrive in.
        Intent dispatched = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "Pallet 42"),
                NdefRecord.createUri("https://www.appsheet.com/start/abc"));
        // One message holding a text record and a URI record.
        dispatched.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        controller.newIntent(dispatched);
        idle();
        // Each record becomes an object, and only the text record carries a language. The JSON
        // sits inside a single-quoted string, so its quotes and slashes appear backslash-escaped.
        assertEquals("nfcRead('[{\\\"language\\\":\\\"en\\\",\\\"record\\\":\\\"Pallet 42\\\"},{\\\"record\\\":\\\"https:\\/\\/www.appsheet.com\\/start\\/abc\\\"}]')", lastJs());
        // A successful read closes the Ready to scan dialog.
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());

        page("startNFCScan", "nfcRead('{0}')");
        // A tag without NDEF messages produces a toast instead of a callback.
        controller.newIntent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent().setAction(NfcAdapter.ACTION_TAG_DISCOVERED));
        idle();
        assertEquals("The NFC tag has no records", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        Intent link = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://www.appsheet.com/start/abc#view=Map"));
        // An NDEF link on the app's own host is loaded in the web view.
        controller.newIntent(link);
        assertEquals("https://www.appsheet.com/start/abc#view=Map", lastUrl());
        // A link to another host is ignored, so the last loaded URL stays the same.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://evil.example/")));
        assertEquals("https://www.appsheet.com/start/abc#view=Map", lastUrl());
    }

    private LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void locationFixesReachTheCallbackUntilStopped() {
        startLoaded();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission granted and location on, so updates start without any prompt.
        shadowOf(locationManager()).setLocationEnabled(true);
        page("startLocationUpdates", "located({0})");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(1700000000000L);
        shadowOf(locationManager()).simulateLocation(fix);
        idle();
        // The fix is delivered as JSON inside a quoted string, beginning with latitude and
        // longitude.
        assertTrue(lastJs(), lastJs().startsWith("located('{\"latitude\":51.5,\"longitude\":-0.12,"));

        page("stopLocationUpdates");
        fix.setLatitude(10);
        shadowOf(locationManager()).simulateLocation(fix);
        idle();
        // After stopping, the fix with latitude 10 is not delivered, so the last script still
        // holds 51.5.
        assertTrue(lastJs().contains("51.5"));
    }

    @Test
    public void locationOffAsksForSettingsAndRefusalsAreReported() {
        startLoaded();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(false);
        // page passes the boxed 1000L, 500L and 102 to the four-argument overload.
        page("startLocationUpdates", "located({0})", 1000L, 500L, 102);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Cancelling the settings screen reports the switched-off state as an error object.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("located('{\"error\":\"Device location is off\"}')", lastJs());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page("startLocationUpdates", "located({0})");
        // The denial is delivered on request code 200 and must reach the pending location request
        // as an error object.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("located('{\"error\":\"Location permission denied\"}')", lastJs());
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        // A one-entry result list under the key that recognition results use.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return bundle;
    }

    @Test
    public void speechGivesPartialAndFinalTextAndFailures() {
        startLoaded();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page("startSpeechRecognition", "heard('{0}', '{1}')");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(recognizer);

        recognizer.triggerOnPartialResults(results("check the"));
        idle();
        // Partial results set the second argument to true.
        assertEquals("heard('check the', 'true')", lastJs());
        recognizer.triggerOnResults(results("check the pump's valve"));
        idle();
        // Final results leave the second argument empty, and the apostrophe is escaped for the
        // single-quoted string.
        assertEquals("heard('check the pump\\'s valve', '')", lastJs());

        page("startSpeechRecognition", "heard('{0}', '{1}')");
        // A no-match error ends recognition with empty text and an empty flag.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertEquals("heard('', '')", lastJs());

        page("startSpeechRecognition", "paused('{0}', '{1}')");
        // Pausing the activity while listening ends recognition with an empty result.
        controller.pause();
        idle();
        assertEquals("paused('', '')", lastJs());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        page("startSpeechRecognition", "denied('{0}')");
        // A denial on request code 300 yields an empty callback and a toast.
        activity.onRequestPermissionsResult(300, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("denied('')", lastJs());
        assertEquals("Microphone permission is needed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
