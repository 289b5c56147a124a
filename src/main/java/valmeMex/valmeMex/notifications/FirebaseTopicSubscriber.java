/*
 * Singleton that subscribes the app's FCM registration to fixed default topics and to
 * caller-supplied topic lists, and unsubscribes from lists. Each request waits until
 * FirebaseTokenContainer calls back with a token, then is issued topic by topic.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

public class FirebaseTopicSubscriber {
    private static FirebaseTopicSubscriber sInstance;
    /**
     * Fixed-size list; subscribeToDefaultTopics sends it together with specificTopics.
     */
    private List<String> defaultTopics = Arrays.asList("all", "android");
    private List<String> specificTopics = new ArrayList<>();

    private FirebaseTopicSubscriber() {
        // Extra fixed topics added at construction, the second built through
        // FirebaseTopicGenerator's UI form.
        specificTopics.add("whitelabel-test");
        specificTopics.add(FirebaseTopicGenerator.convertAppGuidToTopic("00000000-0000-0000-0000-000000000000", NotificationType.UI));
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized FirebaseTopicSubscriber getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseTopicSubscriber();
        }
        return sInstance;
    }

    public void subscribeToDefaultTopics(Context context) {
        subscribeToTopics(context, defaultTopics);
        subscribeToTopics(context, specificTopics);
    }

    public void subscribeToTopics(final Context context, final Collection<String> topics) {
        // An empty collection returns before any token wait is registered.
        if (topics.size() == 0) {
            return;
        }
        // The collection is captured by reference and read only when the listener runs, so changes
        // the caller makes afterwards change what gets subscribed.
        FirebaseTokenContainer.getInstance(context).waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for (String topic : topics) {
                    // Each topic has its own try so one failing call does not skip the rest; the
                    // log line marks the request as issued.
                    try {
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        Logger.logDebug("subscribed to firebase topic: " + topic);
                    } catch (Exception e) {
                        Logger.logDebugException("failed to subscribe to firebase topic: " + topic, e);
                    }
                }
            }
        });
    }

    /**
     * Mirror of subscribeToTopics with the same empty check, token wait and per-topic error
     * handling.
     */
    public void unsubscribeFromTopics(final Context context, final Collection<String> topics) {
        if (topics.size() == 0) {
            return;
        }
        FirebaseTokenContainer.getInstance(context).waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for (String topic : topics) {
                    try {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        Logger.logDebug("unsubscribed from firebase topic: " + topic);
                    } catch (Exception e) {
                        Logger.logDebugException("failed to unsubscribe from firebase topic: " + topic, e);
                    }
                }
            }
        });
    }
}
