/*
 * Checks where links, PDFs, shares and sign-in requests from the page end up, by making page calls
 * and looking at the intents the activity starts. PDFs come from a local JDK HttpServer on a port
 * the OS picks, and it answers 200 only when the auth cookie set through the page arrives.
 * pdfViewerJs opens PdfViewerActivity from the started intent and starts its download through the
 * viewer's JavaScript interface by reflection. It returns the script the viewer evaluates as the
 * outcome. Shared files are read back through the content resolver and queried for their display
 * name.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.activities.MissingBrowserActivity;
import valmeMex.valmeMex.activities.PdfViewerActivity;
import valmeMex.valmeMex.helpers.AssetHelper;

/** External links and PDFs, sharing, sign-in, and the external content browser. */
public class ExternalLinksTest extends AppTest {

    /**
     * Robolectric removes each started intent as it hands it out, so repeated calls walk through
     * the launches in the order they happened.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String pdfViewerJs(HttpServer server, String path) {
        // The cookie must be set before the link so the viewer intent carries it as
        // extra_auth_cookie, which the test server checks.
        page("setAuthCookie", "pdf-cookie");
        page("externalLink", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        Intent intent = nextStarted();
        assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pdf-cookie", intent.getStringExtra("extra_auth_cookie"));
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        WebView pdfPage = viewer.findViewById(R.id.pdf_viwer_webview);
        Object pdf = shadowOf(pdfPage).getJavascriptInterface("pdf");
        try {
            // startDownloadingPdf is found by name and made accessible because the class of the
            // interface object need not be public.
            java.lang.reflect.Method startDownloading = pdf.getClass().getMethod("startDownloadingPdf");
            startDownloading.setAccessible(true);
            startDownloading.invoke(pdf);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The result script is not there at once, so this polls for it. The value returned is the
        // last script the viewer evaluated.
        await(() -> shadowOf(pdfPage).getLastEvaluatedJavascript() != null);
        return shadowOf(pdfPage).getLastEvaluatedJavascript();
    }

    @Test
    public void pdfIsDownloadedAndHandedToAPdfApp() throws Exception {
        // Port 0 makes the OS choose a free port, which is read back through getAddress when URLs
        // are built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report.pdf", exchange -> {
            byte[] body = "%PDF-1.4 report".getBytes();
            // Only a request whose cookie contains pdf-cookie gets 200; otherwise the server sends
            // 403 with the same body.
            exchange.sendResponseHeaders(exchange.getRequestHeaders().getFirst("Cookie").contains("pdf-cookie") ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            startLoaded();
            // updateProgress(100) is the last script the viewer runs after a complete download.
            assertEquals("updateProgress(100)", pdfViewerJs(server, "/report.pdf"));
            // The PDF app's intent is read from the application's shadow, not the activity's,
            // because that is where this launch is recorded.
            Intent pdfApp = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals("application/pdf", pdfApp.getType());
            // The data URI must be readable through the resolver and must hold exactly the bytes
            // the server sent.
            try (InputStream in = activity.getContentResolver().openInputStream(pdfApp.getData())) {
                assertArrayEquals("%PDF-1.4 report".getBytes(), in.readAllBytes());
            }

            // createContext matches by path prefix, so /missing.pdf reaches no handler and the JDK
            // server answers 404. The viewer then runs displayDownloadError().
            assertEquals("displayDownloadError()", pdfViewerJs(server, "/missing.pdf"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void linksOpenInAppsOrTheExternalContentBrowser() {
        startLoaded();
        // An intent: URI that names a package opens that app: the parsed intent keeps the package,
        // gains the browsable category and has no explicit component.
        page("externalLink", "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end");
        Intent app = nextStarted();
        assertEquals("com.google.zxing.client.android", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(app.getComponent());

        // Plain https links open in the in-app browser, with the address passed in the url extra.
        page("externalLink", "https://example.com/guide");
        Intent browser = nextStarted();
        assertEquals(ExternalContentActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.com/guide", browser.getStringExtra("url"));

        page("openInNativeBrowser", "https://example.com/a");
        assertEquals(Uri.parse("https://example.com/a"), nextStarted().getData());
        page("openMap", "https://maps.google.com/?q=1,2");
        // Map links are sent to one app's package instead of to any handler of the URL.
        assertEquals("com.google.android.apps.maps", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void externalContentBrowserShowsThePageAndOpensItOutside() {
        Intent intent = new Intent().putExtra("url", "https://example.com/guide");
        ExternalContentActivity browser = Robolectric.buildActivity(ExternalContentActivity.class, intent).setup().get();
        WebView view = browser.findViewById(R.id.external_content_webview);
        assertEquals("https://example.com/guide", shadowOf(view).getLastLoadedUrl());

        // The WebView and chrome client callbacks are fired by hand. The subtitle shows only the
        // host of the started URL, and the title comes from onReceivedTitle.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://example.com/guide", null);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "User guide");
        assertEquals("example.com", ((TextView) browser.findViewById(R.id.address_bar_subtitle_TV)).getText().toString());
        assertEquals("User guide", ((TextView) browser.findViewById(R.id.address_bar_title_TV)).getText().toString());

        // The open-externally button passes the current URL to a plain ACTION_VIEW intent.
        browser.findViewById(R.id.address_bar_open_externally_button).performClick();
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://example.com/guide"), outside.getData());

        browser.findViewById(R.id.address_bar_back_button).performClick();
        // The back button closes the in-app browser instead of going back in its history.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void sharingTextAndFiles() throws Exception {
        startLoaded();
        page("shareText", "Subject", "Body text");
        // shareText starts a chooser, and the actual send intent sits inside it as EXTRA_INTENT.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Body text", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The fifth argument is the file body in Base64. The file is written to disk and offered
        // as a content URI under the app's own authority.
        page("shareText", "Subject", "See file", "notes.txt", Base64.encodeToString("file body".getBytes(), Base64.DEFAULT));
        Uri file = nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("valmeMex.valmeMex", file.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(file)) {
            assertArrayEquals("file body".getBytes(), in.readAllBytes());
        }
        // A null projection asks for all columns, and DISPLAY_NAME must return the name the page
        // supplied.
        try (Cursor allColumns = activity.getContentResolver().query(file, null, null, null, null)) {
            assertTrue(allColumns.moveToFirst());
            assertEquals("notes.txt", allColumns.getString(allColumns.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }

        // A file name that climbs out of the share folder with .. is refused with this toast and
        // is not written.
        page("shareText", "Subject", "Escape", "../outside.txt", Base64.encodeToString("x".getBytes(), Base64.DEFAULT));
        assertEquals("Could not share file (Error writing file to disk)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInOpensABrowserOrTheMissingBrowserScreen() {
        startLoaded();
        page("GoogleSignIn", "https://www.appsheet.com/account/login?provider=google");
        assertEquals(Uri.parse("https://www.appsheet.com/account/login?provider=google"), nextStarted().getData());
        // After the sign-in URL is opened outside the app, the activity runs the onLogin.js asset
        // in the page.
        assertEquals(AssetHelper.getAsset(activity, "onLogin.js"), lastJs());

        // checkActivities(true) makes Robolectric refuse intents that no installed activity
        // resolves. The browser launch therefore fails, and the missing-browser screen opens
        // instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        page("GoogleSignIn", "https://www.appsheet.com/account/login?provider=google");
        assertEquals(MissingBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
