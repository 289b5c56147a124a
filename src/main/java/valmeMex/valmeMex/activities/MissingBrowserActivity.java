/*
 * Shows an error dialog whose button opens Chrome's Play Store page and then closes the activity;
 * dismissing the dialog also closes it.
 */
package valmeMex.valmeMex.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import valmeMex.valmeMex.R;

/**
 * Tells the user that signing in needs a browser and offers to install Chrome from the Play Store.
 */
public class MissingBrowserActivity extends BaseActivity {
    private static final String CHROME_PACKAGE_NAME = "com.android.chrome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayErrorDialog(getString(R.string.missing_browser_title), getString(R.string.missing_browser_message),
                getString(R.string.missing_browser_install_button),
                (dialog, which) -> {
                    installChrome();
                    finish();
                },
                dialog -> finish());
    }

    /**
     * Tries the market: scheme first, which needs an app that handles it. When no activity can
     * handle that intent, it opens the same Play Store listing as an https page instead.
     */
    private void installChrome() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CHROME_PACKAGE_NAME)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + CHROME_PACKAGE_NAME)));
        }
    }
}
