package valmeMex.valmeMex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valmeMex.valmeMex.activities.MainActivity;

/**
 * The start: Robolectric creates AppSheetApplication and MainActivity from the manifest with a launcher intent,
 * as Android does, and this prints what the app did. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs work posted to the main thread, so whatever startup posted has happened before the
        // prints.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.appsheet_webview);
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        // Prints null if the page interface was not registered.
        System.out.println("JeeneeAndroid interface: " + shadowOf(webView).getJavascriptInterface("JeeneeAndroid"));
    }
}
