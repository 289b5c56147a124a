/*
 * Tests the push path by starting MyFirebaseMessagingService through Robolectric and calling it
 * directly with RemoteMessage objects and new tokens. The outcome is then read from one of three
 * places: the notification manager's shadow, the page's last JavaScript call, or the
 * FirebaseMessaging log. Each test calls startLoaded first, and posted reaches the notification
 * manager through the activity field.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valmeMex.valmeMex.notifications.MyFirebaseMessagingService;

/** The push token, topics, and messages shown as notifications that open the app. */
public class PushNotificationTest extends AppTest {
    /**
     * Every message built by data sends this as appGuid, and the deep-link test expects it back as
     * the from parameter of the opened URL.
     */
    private static final String APP_GUID = "0a1b2c3d-1111-2222-3333-444455556666";

    /**
     * Each call builds a fresh service through Robolectric's service lifecycle, and no test keeps
     * the instance between calls.
     */
    private MyFirebaseMessagingService service() {
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * Data payload shared by the message tests, in which only name varies; the name chooses the
     * handling, DEEP_LINK or APP_SYNC_REQUIRED here.
     */
    private static Map<String, String> data(String name) {
        Map<String, String> data = new HashMap<>();
        data.put("name", name);
        data.put("appGuid", APP_GUID);
        data.put("hashState", "#view=Orders");
        return data;
    }

    /**
     * Every notification posted so far, as tracked by Robolectric's shadow of the notification
     * manager; index 0 is the first one posted.
     */
    private List<Notification> posted() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void deepLinkNotificationOpensTheAppAtItsState() {
        startLoaded();
        // Because a title and a body are given, the test expects a visible notification whose
        // content title is that title.
        service().onMessageReceived(new RemoteMessage("m1", data("DEEP_LINK"), "New order", "Order 7 arrived"));

        Notification notification = posted().get(0);
        assertEquals("New order", shadowOf(notification).getContentTitle().toString());
        // The pending intent's saved intent is started as if the user tapped it, and the URL must
        // then carry the appGuid as from and end with the hashState fragment.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        start(tap);
        assertTrue(lastUrl(), lastUrl().startsWith("https://www.appsheet.com?appver="));
        assertTrue(lastUrl(), lastUrl().contains("&from=" + APP_GUID + "&") && lastUrl().endsWith("#view=Orders"));
    }

    @Test
    public void syncRequiredMessageGoesToThePageNotTheNotificationBar() {
        startLoaded();
        // The listener template gets the message JSON in place of {0}, with its quotes
        // backslash-escaped, as the messageId assertion shows.
        page("setDataNotificationListener", "dataNotification('{0}')");
        // With a null title and body this is a data-only message, which must reach the page
        // listener and post nothing.
        service().onMessageReceived(new RemoteMessage("m2", data("APP_SYNC_REQUIRED"), null, null));
        idle();
        assertTrue(posted().isEmpty());
        assertTrue(lastJs(), lastJs().startsWith("dataNotification('{") && lastJs().contains("\\\"messageId\\\":\\\"m2\\\""));
    }

    @Test
    public void newTokenReachesThePageAndTopicsFollowSubscriptions() {
        startLoaded();
        // The await below expects the token, 'true' and a fixed guid placeholder in the three
        // slots, in that order.
        page("setOnTokenRefreshListener", "tokenChanged('{0}', '{1}', '{2}')");
        service().onNewToken("token-1");
        await(() -> "tokenChanged('token-1', 'true', 'YOUR_APP_GUID')".equals(lastJs()));

        // The expected log shows that an app id's hyphen becomes an underscore in the topic name,
        // so app-one becomes app_one.
        page("subscribeToApps", "gallery", "[\"app-one\",\"app-two\"]");
        await(() -> logged("subscribed to topic app_one"));
        // Dropping app-one is expected to unsubscribe its DATA_ONLY_ topic. The app_two and all
        // assertions after it can also be met by lines logged during the first call.
        page("subscribeToApps", "gallery", "[\"app-two\"]");
        await(() -> logged("unsubscribed from topic DATA_ONLY_app_one"));
        assertTrue(logged("subscribed to topic app_two"));
        assertTrue(logged("subscribed to topic all"));
    }

    /**
     * Looks for an exact message under the FirebaseMessaging tag. ShadowLog keeps earlier lines of
     * the same test, so a match may come from any earlier call.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("FirebaseMessaging").stream().anyMatch(log -> log.msg.equals(message));
    }
}
