/*
 * Shows short or long toasts with the application context, posting each to the main looper so
 * callers on any thread can use it.
 */
package valmeMex.valmeMex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valmeMex.valmeMex.AppSheetApplication;

public final class Toaster {
    private Toaster() {}

    public static void displayToast(final String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public static void displayLongToast(final String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    private static void toast(final String text, final int toastDuration) {
        // A Toast has to be made and shown on a looper thread, hence the hop.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppSheetApplication.getContext(), text, toastDuration).show();
            }
        });
    }
}
