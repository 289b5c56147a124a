/*
 * Shows a web URL to the user, preferring a Custom Tab styled to the app's light or dark theme. It
 * falls back to the app's own content activity when no installed browser offers a Custom Tabs
 * service. The dark flag derived from currentTheme is used on both paths, so the page follows the
 * caller's theme either way.
 */
package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

import javax.annotation.Nullable;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.util.Util;

public class ExternalContentHelper {
    public static void openExternalUrl(Activity callingActivity, String url, @Nullable String currentTheme) {
        boolean useDarkTheme = Util.isThemeDark(currentTheme);

        // The Custom Tab turns on the share action and picks the dark or light colour scheme from
        // the same flag that the fallback activity gets.
        if (isCustomTabsSupported(callingActivity)) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
            builder.setColorScheme(useDarkTheme ? CustomTabsIntent.COLOR_SCHEME_DARK : CustomTabsIntent.COLOR_SCHEME_LIGHT);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(callingActivity, Uri.parse(url));
        } else {
            Logger.logDebugException("", new Throwable("Device doesn't support Custom Tabs, using external content activity"));
            // The fallback activity receives the URL and theme as the extras "url" and
            // "dark_theme".
            Intent externalContentIntent = new Intent(callingActivity, ExternalContentActivity.class);
            externalContentIntent.putExtra("url", url);
            externalContentIntent.putExtra("dark_theme", useDarkTheme);
            callingActivity.startActivity(externalContentIntent);
        }
    }

    /**
     * Lists every activity that can view a browsable http URI, then asks the package manager
     * whether that package also exposes the Custom Tabs connection service. It returns true at the
     * first package that does, and false when no handler does or none exist.
     */
    private static boolean isCustomTabsSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities
                (new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null)), 0);

        for (ResolveInfo info : activityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);

            if (pm.resolveService(serviceIntent, 0) != null) {
                return true;
            }
        }

        return false;
    }
}
