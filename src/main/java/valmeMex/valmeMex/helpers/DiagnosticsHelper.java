/*
 * Builds a plain-text diagnostics summary and hands it to an email app, with the log file
 * attached. The summary holds the device name, the Android release, a fixed app version string and
 * the notification token. getAllDiagnosticInfoAsString joins these labelled lines with newlines,
 * and sendEmailWithLogsAndDiagnosticInfo puts the result in the message body.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

public class DiagnosticsHelper {
    /**
     * The private constructor keeps this helper static-only.
     */
    private DiagnosticsHelper() {
    }

    public static String getDeviceModelString() {
        return "Device name: " + DeviceName.getDeviceName();
    }

    public static String getAndroidVersionString() {
        return "Android version: " + Build.VERSION.RELEASE;
    }

    public static String getDeviceNotificationTokenString(Context context) {
        String token = FirebaseTokenContainer.getInstance(context).getToken();
        if (token == null) token = "<none>";
        return "Device notification token: " + token;
    }

    public static String getAllDiagnosticInfoAsString(Context context) {
        return getDeviceModelString() + "\n" + getAndroidVersionString() + "\n" + getAppVersionString() + "\n" + getDeviceNotificationTokenString(context);
    }

    public static void sendEmailWithLogsAndDiagnosticInfo(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AppSheet Diagnostic Information");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getAllDiagnosticInfoAsString(context));

        // Attaches the log file as a content URI obtained from PrivateFileContentProvider, not as
        // a file path.
        Uri uri = PrivateFileContentProvider.allowFile(Logger.getPathToLogFile(context), false);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // The chooser makes the user pick the email app each time instead of using a default
        // handler.
        context.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
    }

    public static String getAppVersionString() {
        return "Appsheet version code: 3 version name: 15.8";
    }
}
