/*
 * FCM service entry point: onCreate builds the FirebaseMessageHandler and queues the default topic
 * subscriptions on a background thread, onNewToken stores a refreshed registration token, and
 * onMessageReceived hands each message to the handler.
 */
package valmeMex.valmeMex.notifications;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import valmeMex.valmeMex.helpers.GenericBackgroundThread;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "MyFirebaseMessagingService";
    private FirebaseMessageHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before the service receives any message, because onMessageReceived uses it
        // without a null check.
        handler = new FirebaseMessageHandler(this);
        GenericBackgroundThread.getInstance().postWork(() -> {
            FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);
        });
        Logger.logDebug(TAG, "starting firebase messaging service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "destroying firebase messaging service");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        GenericBackgroundThread.getInstance().postWork(() -> {
            // Looks the sender-id string resource up by name; 0 means it is absent and the passed
            // token is stored directly.
            int id = getResources().getIdentifier("gcm_defaultSenderId", "string", getPackageName());
            if (id != 0) {
                final String senderId = getResources().getString(id);
                // With a sender id present, the current token is fetched again and preferred, and
                // the callback's token is the fallback on failure.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Logger.logDebug("Got new FCM token for SenderID: " + senderId);
                        updateToken(task.getResult());
                    } else {
                        // Fall back to the original token.
                        updateToken(token);
                    }
                });
            } else {
                updateToken(token);
            }
        });
    }

    private void updateToken(String token) {
        Logger.logDebug(TAG, "Refreshed firebase token");
        // TextUtils.isEmpty treats null as empty, so neither null nor an empty token reaches the
        // container.
        if (!TextUtils.isEmpty(token)) {
            FirebaseTokenContainer tokenContainer = FirebaseTokenContainer.getInstance(this);
            tokenContainer.updateToken(this, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Logger.logDebug(TAG, "received message: " + remoteMessage.getMessageId());
        handler.handleDisplayPushNotification(remoteMessage);
    }
}
