/*
 * Opens a Google sign-in URI in an external browser, preferring a package whose name contains
 * "chrome" and otherwise taking any browser. The view intent is always pinned to the chosen
 * package. When no browser exists, or anything in the attempt throws, the missing-browser screen
 * opens instead.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;

import valmeMex.valmeMex.activities.MissingBrowserActivity;

public class GoogleNativeLoginHelper {
    public static void initiateExternalBrowserLogin(Context context, final Uri requestUri) {
        try {
            // The matcher accepts any package whose name contains "chrome", and the selector gives
            // null when nothing matches.
            BrowserDescriptor packageName = BrowserSelector.select(
                    context,
                    new BrowserMatcher() {
                        @Override
                        public boolean matches(BrowserDescriptor descriptor) {
                            return descriptor.packageName
                                    .contains("chrome");
                        }
                    });

            if (packageName == null) {
                packageName = BrowserSelector.select(
                        context,
                        new BrowserMatcher() {
                            @Override
                            public boolean matches(BrowserDescriptor descriptor) {
                                return true;
                            }
                        });
            }

            // Reached only when no browser at all is installed, so the missing-browser screen
            // opens without any intent being sent.
            if (packageName == null) {
                handleNoSuitableBrowser(context);
                return;
            }

            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setPackage(packageName.packageName);
            viewIntent.setData(requestUri);
            Logger.logDebug("logging in to google using external webview. Browser package: " + packageName.packageName);
            viewIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
            context.startActivity(viewIntent);
        } catch (Exception ex) {
            CrashlyticsHelper.logException(ex);
            handleNoSuitableBrowser(context);
        }
    }

    private static void handleNoSuitableBrowser(Context context) {
        Intent missingBrowserIntent = new Intent(context, MissingBrowserActivity.class);
        context.startActivity(missingBrowserIntent);
    }
}
