/*
 * Turns incoming FCM messages into either a silent data hand-off or a visible notification. The
 * constructor registers a high-importance default channel on Android O and later, which the
 * notification builder names. handleDisplayPushNotification first checks the data map for the sync
 * action and passes such messages to DataNotificationsManager without showing anything; other
 * messages get the next persisted id from NotificationIdManager and are shown with a tap intent
 * carrying all their data entries. Any exception along either path is logged and swallowed.
 */
package valmeMex.valmeMex.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.DataNotificationsManager;
import valmeMex.valmeMex.util.Util;

class FirebaseMessageHandler {
    /**
     * Channel id shared by the channel created in the constructor and the
     * NotificationCompat.Builder below.
     */
    private static final String DEFAULT_CHANNEL_ID = "channel";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_NAME = "Miscellaneous";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION = "AppSheet notifications";
    private final Context context;

    FirebaseMessageHandler(Context context) {
        this.context = context;
        // Use a default channel for O+ devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // On O and later the channel's lights, vibration and sound govern alerts; the
                // builder's own settings below apply only on older versions.
                NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_USER_VISIBLE_NAME, NotificationManager.IMPORTANCE_HIGH);
                defaultChannel.setDescription(DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION);
                defaultChannel.enableLights(true);
                defaultChannel.enableVibration(true);
                defaultChannel.setLightColor(Color.BLUE);
                defaultChannel.setVibrationPattern(new long[]{250, 250, 250, 250});
                defaultChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                notificationManager.createNotificationChannel(defaultChannel);
            }
        }
    }

    void handleDisplayPushNotification(RemoteMessage remoteMessage) {
        try {
            // A silent message takes no notification id, so ids are consumed only by shown
            // notifications.
            if (!tryHandleSilentNotification(remoteMessage)) {
                //notification is not silent, display it
                int notifId = NotificationIdManager.getNextIntegerId(context);
                handleDisplayPushNotification(notifId, remoteMessage);
            }
        } catch (Exception e) {
            Logger.logDebugException("failed to process remote notification", e);
        }
    }

    private boolean tryHandleSilentNotification(RemoteMessage remoteMessage) {
        // The data entry under "name" decides the path; a message without it compares unequal and
        // is shown.
        if (NotificationConstants.Action.APP_SYNC_REQUIRED.equals(remoteMessage.getData().get(ConvertedNotification.TYPE_KEY))) {
            // don't notify anything to user
            Map<String, String> notification = remoteMessage.getData();
            // Adds the message id under "messageId" so the receiver gets it with the rest of the
            // data.
            notification.put("messageId", remoteMessage.getMessageId());
            DataNotificationsManager.getInstance().notifyNotificationReceived(notification);
            return true;
        }

        return false;
    }

    private void handleDisplayPushNotification(int notifId, RemoteMessage remoteMessage) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://"));
        // The data keys copied next use the same extras, so a data entry named "isNotification"
        // would replace this flag.
        intent.putExtra(NotificationConstants.Intent.EXTRA_IS_NOTIFICATION, true);

        Map<String, String> notification = remoteMessage.getData();
        for (String entry : notification.keySet()) {
            intent.putExtra(entry, notification.get(entry));
        }

        // The request code comes from the truncated current time so pending intents for different
        // notifications do not match one another and keep their own extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, Util.getPendingIntentMutableFlag(false));

        // Title and body come from the message's notification part, not from the data map.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ContextCompat.getColor(context, R.color.appsheetLogoColor))
                .setLights(Color.BLUE, 250, 250)
                .setVibrate(new long[]{250, 250, 250, 250})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification builtNotification = notificationBuilder.build();

        try {
            // The per-message id keeps each notification separate instead of replacing the
            // previous one.
            mNotificationManager.notify(notifId, builtNotification);
            Logger.logDebug("notifying notification with id: " + notifId);
        } catch (Exception e) {
            Logger.logDebugException("failed to show notification", e);
        }
    }

    /**
     * Keys of the message data; TYPE_KEY equals NotificationConstants.Intent.EXTRA_NAME, so that
     * entry also reaches the tap intent under the same key.
     */
    private static class ConvertedNotification {
        static final String TYPE_KEY = "name";
        static final String APP_GUID_KEY = "appGuid";
        static final String URI_KEY = "uri";
        static final String TITLE_KEY = "title";
        static final String MESSAGE_KEY = "message";
    }
}
