/*
 * Checks the rules the features depend on, each by driving one app class directly. These are the
 * WebView client's SSL error decision, JsCallbackBuilder's template filling,
 * FirebaseTokenContainer's listeners, the per-gallery subscription store and the permission flow
 * behind the photo picker. Most tests call startLoaded first to get the activity and WebView, but
 * the callback test needs neither.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;

/** The rules the features rest on: the SSL decision, callbacks, tokens, subscriptions and permissions. */
public class RulesTest extends AppTest {

    /**
     * Runs the WebView client's onReceivedSslError with a handler that records whether proceed or
     * cancel was called, and returns "none" if the client calls neither. The error's URL is the
     * last loaded URL, so the decision can depend on the current page.
     */
    private String sslDecision(int primaryError, X509Certificate certificate) {
        // A one-element array lets the anonymous handler write the result back, because it cannot
        // reassign a captured local String.
        String[] decision = {"none"};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                decision[0] = "proceed";
            }

            @Override
            public void cancel() {
                decision[0] = "cancel";
            }
        };
        SslError error = new SslError(primaryError, new SslCertificate(certificate), web().getLastLoadedUrl());
        web().getWebViewClient().onReceivedSslError(webView, handler, error);
        return decision[0];
    }

    @Test
    public void sslErrorsProceedOnlyForTheKnownCertificateOnAppSheet() throws Exception {
        startLoaded();
        X509Certificate known;
        // The known certificate is read from the app's own asset. The other certificate comes from
        // the local test server's key store under the same host alias, yet must not be accepted.
        try (InputStream in = activity.getAssets().open("appsheet.com-ssl-certificate.txt")) {
            known = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore other = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/appsheet/server/www.appsheet.com.p12")) {
            other.load(in, "changeit".toCharArray());
        }
        X509Certificate unknown = (X509Certificate) other.getCertificate("www.appsheet.com");

        // Only one case proceeds: an untrusted error with the known certificate while the start
        // page is loaded. An expired error, the other certificate, or a page on another host each
        // cancel.
        assertEquals("proceed", sslDecision(SslError.SSL_UNTRUSTED, known));
        assertEquals("cancel", sslDecision(SslError.SSL_UNTRUSTED, unknown));
        assertEquals("cancel", sslDecision(SslError.SSL_EXPIRED, known));
        // Changes the last loaded URL that sslDecision puts into the SslError, so the host check
        // is tested with the otherwise accepted certificate.
        webView.loadUrl("https://example.com/");
        assertEquals("cancel", sslDecision(SslError.SSL_UNTRUSTED, known));
    }

    @Test
    public void callbacksAreFilledInOrderAndEscaped() {
        // Parameters fill {0} then {1} in call order. A single quote in a string gets a backslash,
        // and a boolean is written bare.
        assertEquals("cb('it\\'s', true)", new JsCallbackBuilder("cb('{0}', {1})")
                .insertStringParameter("it's").insertBooleanParameter(true).toString());
        // A template with a slot left unfilled, or a null template, gives an empty string rather
        // than a partial call.
        assertEquals("", new JsCallbackBuilder("cb('{0}')").toString());
        assertEquals("", new JsCallbackBuilder("cb('{0}', {1})").insertStringParameter("a").toString());
        // One number fills every {0}, and the int 1 is written as 1.0.
        assertEquals("cb(1.0, 1.0)", new JsCallbackBuilder("cb({0}, {0})").insertNumberParameter(1).toString());
        assertEquals("", new JsCallbackBuilder(null).toString());
    }

    @Test
    public void tokenListenersWaitForAToken() {
        startLoaded();
        FirebaseTokenContainer tokens = FirebaseTokenContainer.getInstance(activity);
        List<String> received = new ArrayList<>();
        // The waiter is one-shot: it gets t1 and must not hear t2. The refresh listener set
        // afterwards receives the current token t2 at once, so the shared list becomes [t1, t2].
        tokens.waitForToken(received::add);
        assertTrue(received.isEmpty());
        tokens.updateToken(activity, "t1");
        tokens.updateToken(activity, "t2");
        assertEquals(Arrays.asList("t1"), received);
        tokens.setOnTokenRefreshListener(received::add);
        assertEquals(Arrays.asList("t1", "t2"), received);
    }

    @Test
    public void subscriptionDeltasArePerGallery() {
        startLoaded();
        NotificationSubscriptionPersistenceLayer store = new NotificationSubscriptionPersistenceLayer(activity);
        // gallery-a moves from {x,y} to {y,z}, so the delta subscribes z and unsubscribes x. y
        // stays untouched even though gallery-b also holds it, and gallery-b's stored list remains
        // [y].
        store.updateSubscriptionsInDatabase("gallery-a", Arrays.asList("x", "y"));
        store.updateSubscriptionsInDatabase("gallery-b", Arrays.asList("y"));
        NotificationSubscriptionPersistenceLayer.SubscriptionDelta delta =
                store.updateSubscriptionsInDatabase("gallery-a", Arrays.asList("y", "z"));
        assertEquals(Arrays.asList("z"), new ArrayList<>(delta.getToSubscribeTo()));
        assertEquals(Arrays.asList("x"), new ArrayList<>(delta.getToUnsubscribeFrom()));
        assertEquals(Arrays.asList("y"), Arrays.asList(store.getNotificationSubscriptions("gallery-b")));
    }

    @Test
    public void aPermissionRefusedAmongSeveralFailsTheRequest() {
        startLoaded();
        // Item 1 of the source dialog is the gallery choice, which asks for two permissions at
        // once.
        page("takePhoto", "{\"callback\":\"photo('{0}')\",\"galleryEnabled\":true}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION), Arrays.asList(asked));
        // Answers with request code 400 as if from the system. One grant and one denial must fail
        // the whole request and show the storage message dialog.
        activity.onRequestPermissionsResult(400, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("valmeMex needs storage access to choose photos and videos.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Drains the started activity queue, so the final getNextStartedActivityForResult sees
        // only what the second attempt starts.
        shadowOf(activity).getNextStartedActivityForResult();

        // With both permissions already granted, the same choice must go straight to an
        // ACTION_PICK activity for result.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        page("takePhoto", "{\"callback\":\"photo('{0}')\",\"galleryEnabled\":true}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
