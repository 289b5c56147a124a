/*
 * Reads NDEF tags for an activity through NFC foreground dispatch and turns their records into
 * escaped JSON text. startNdefScan routes tag intents back to the given activity and marks a scan
 * as running until stopNdefScan disables dispatch. getRecordsFromIntent takes the NDEF messages
 * from the delivered intent and converts each record with recordToJson. It returns either a JSON
 * array string escaped for a JavaScript literal or one of two error strings. One instance shared
 * by the whole process holds the adapter and the scan flag.
 */
package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringEscapeUtils;

import valmeMex.valmeMex.util.Util;

public class NFCManager {
    private final static Object singletonLocker = new Object();
    private static NFCManager INSTANCE;

    /**
     * Set only after dispatch is enabled, so a device without NFC never reports a scan in
     * progress.
     */
    private boolean mNdefScanInProgress = false;
    private NfcAdapter mNFCAdapter;

    public static final String NO_RECORD_ERROR = "no records";
    public static final String GENERAL_ERROR = "error";

    private NFCManager() {
    }

    public static NFCManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new NFCManager();
                }
            }
        }

        return INSTANCE;
    }

    public void startNdefScan(Activity activity, Intent activityIntent, int requestId) {
        if (isNdefScanInProgress()) {
            Logger.logDebug("NFCManager: attempting to start scan while scan is in progress!");
            return;
        }
        // SINGLE_TOP delivers the tag intent to the running activity instance instead of starting
        // a new one.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system adds the tag data to this intent as extras, so the intent is requested as
        // mutable. FLAG_UPDATE_CURRENT keeps the latest extras of the caller's intent for this
        // request id.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestId, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutableFlag(true));


        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

        mNFCAdapter = adapter;

        if (mNFCAdapter == null) {
            Logger.logDebug("NFC not supported");
            return;
        }
        // Null filters and null tech lists make the foreground activity receive every discovered
        // tag.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        mNdefScanInProgress = true;
    }

    public void stopNdefScan(Activity activity) {
        // If no earlier start obtained an adapter, there is nothing to disable.
        if (mNFCAdapter == null) {
            return;
        }

        mNFCAdapter.disableForegroundDispatch(activity);
        mNdefScanInProgress = false;
    }

    public boolean isNdefScanInProgress() {
        return mNdefScanInProgress;
    }

    public String getRecordsFromIntent(Intent intent) {
        Parcelable[] rawMessages =
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // An intent without the NDEF messages extra gives the no-records string.
        if (rawMessages == null) {
            return NO_RECORD_ERROR;
        }

        JsonArray recordsHolder = new JsonArray();
        for (Parcelable parcelable : rawMessages) {
            NdefMessage msg = (NdefMessage) parcelable;
            for (NdefRecord record : msg.getRecords()) {
                try {
                    recordsHolder.add(recordToJson(record));
                } catch (UnsupportedEncodingException e) {
                    // A record in an unsupported text encoding is logged and skipped, and the
                    // other records still go into the result.
                    Logger.logDebugException("exception thrown while reading Ndef record", e);
                } catch (RuntimeException e) {
                    // Any malformed record aborts the whole read with the general error,
                    // discarding records already converted.
                    return GENERAL_ERROR;
                }
            }
        }

        // Reached when every record failed to decode or the messages held no records.
        if (recordsHolder.size() == 0) {
            return NO_RECORD_ERROR;
        }

        // Escapes quotes and backslashes so the JSON can sit inside a JavaScript string. For
        // example, {"record":"hi"} becomes {\"record\":\"hi\"}.
        return StringEscapeUtils.escapeEcmaScript(recordsHolder.toString());
    }

    /**
     * URI records become {"record": uri}. Every other record, whatever its type, is parsed as an
     * NFC Forum text record and gives language and record properties.
     */
    private static JsonObject recordToJson(NdefRecord record) throws RuntimeException, UnsupportedEncodingException {
        JsonObject currentObject = new JsonObject();

        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
            // URI
            Uri uri = record.toUri();
            if (uri != null) {
                String uriString = uri.toString();
                // An empty URI string falls through to text parsing.
                if (!TextUtils.isEmpty(uriString)) {
                    currentObject.addProperty("record", uriString);
                    return currentObject;
                }
            }
        }

        // Plain Text
        byte[] payload = record.getPayload();

        /*
         * payload[0] contains the "Status Byte Encodings" field, per the
         * NFC Forum "Text Record Type Definition" section 3.2.1.
         *
         * bit7 is the Text Encoding Field.
         *
         * if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1):
         * The text is encoded in UTF16
         *
         * Bit_6 is reserved for future use and must be set to zero.
         *
         * Bits 5 to 0 are the length of the IANA language code.
         */
        if (payload.length == 0) {
            // An empty payload has no status byte to read.
            throw new RuntimeException();
        }

        // Octal 0200 selects bit 7 and 0077 the low six bits. Example: the payload 0x02 'e' 'n'
        // 'h' 'i' gives UTF-8, a language code length of 2 and textLength 5 - 1 - 2 = 2, so
        // language is "en" and record is "hi".
        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
        int languageCodeLength = payload[0] & 0077;
        int textLength = payload.length - 1 - languageCodeLength;
        // The declared language code is longer than the bytes that follow it.
        if (textLength < 0) {
            throw new RuntimeException();
        }

        String languageCode = new String(payload, 1, languageCodeLength, StandardCharsets.US_ASCII);
        String textStr = new String(payload, languageCodeLength + 1, textLength, textEncoding);
        currentObject.addProperty("language", languageCode);
        currentObject.addProperty("record", textStr);
        return currentObject;
    }
}
