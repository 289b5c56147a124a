/*
 * Turns mailto, sms and tel links and share requests into Android intents and starts them,
 * catching the case where no app can handle the intent. Email and generic shares go through a
 * chooser, while sms and tel links open a matching app directly. Each is*Url check tests only a
 * case-sensitive prefix.
 */
package valmeMex.valmeMex.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.storage.StorageUtils;
import valmeMex.valmeMex.util.Util;

public final class ShareManager {
    private static final String MAIL_PROTOCOL = "mailto:";
    private static final String TELEPHONE_PROTOCOL = "tel:";
    private static final String SMS_PROTOCOL = "sms:";
    private static final String SHARE_CHOOSER_TITLE = "Share";

    private ShareManager() {
    }

    public static boolean isMailtoUrl(String url) {
        return url.startsWith(MAIL_PROTOCOL);
    }

    public static void shareWithEmail(Context context, String toAddress, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String[] addreses = toAddress.split(",");
        // A bare mailto: URI with ACTION_SENDTO limits the targets to apps that handle email
        // links, and the recipients travel in the extras.
        intent.setData(Uri.parse(MAIL_PROTOCOL));
        intent.putExtra(Intent.EXTRA_EMAIL, addreses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            context.startActivity(Intent.createChooser(intent, SHARE_CHOOSER_TITLE));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isSmsUrl(String url) {
        return url.startsWith(SMS_PROTOCOL);
    }

    public static void shareWithSms(Context context, String smsUrl) {
        // For "sms:555?body=Hi%20there" the number becomes "555".
        String phoneNum = smsUrl.replace(SMS_PROTOCOL, "").split("\\?")[0];
        String message = "";

        if(smsUrl.contains("body=")) {
        	 // Takes the text after the first body= up to any later body= and percent-decodes it,
        	 // giving "Hi there" in the example above.
        	 message = Uri.decode(smsUrl.split("body=", -1)[1]);
        }
       
        // Uri.fromParts encodes the number as the scheme-specific part, so characters such as #
        // are not read as a fragment.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNum, null));
        smsIntent.putExtra("sms_body", message);
        try {
            context.startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            // Unlike the other share methods, this one shows the user a toast when no app is
            // found.
            Toaster.displayToast("Sms messenger app not found. Can't send sms.");
        }
    }

    public static boolean isTelUrl(String url) {
        return url.startsWith(TELEPHONE_PROTOCOL);
    }

    public static void shareWithTelephone(Context context, String telephoneUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The whole tel: URL is passed on, and ACTION_VIEW opens a dialer with the number rather
        // than placing the call.
        intent.setData(Uri.parse(telephoneUrl));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public static void createFileAndShareWithAnyApp(Context context, String subject, String extraText, String fileName, String content) {
        Uri fileUri = null;
        // A file is written only when both name and content are non-empty; otherwise only the
        // subject and text are shared.
        if (!Util.isNullOrEmpty(fileName) && !Util.isNullOrEmpty(content)) {
            try {
                fileUri = StorageUtils.createTempFileFromBase64String(context, fileName, content);
            } catch (IOException e) {
                // If writing fails, the share still goes ahead without the attachment.
                Toaster.displayToast("Could not share file (Error writing file to disk)");
                Logger.logDebugException("Exception while writing to file", e);
            }
        }
        shareWithAnyApp(context, subject, extraText, fileUri);
    }

    public static void shareWithAnyApp(Context context, String subject, String extraText, Uri fileUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The type stays text/plain even when a file is attached.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        if (fileUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }
        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_with)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
