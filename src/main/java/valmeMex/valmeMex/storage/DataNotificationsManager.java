/*
 * Hands incoming notification data to a single listener. While no listener is set, data is queued,
 * and the queue is replayed in arrival order once a listener is registered. All access to the
 * listener and the queue goes through listenerLock.
 */
package valmeMex.valmeMex.storage;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class DataNotificationsManager {

    private static final Object listenerLock = new Object();
    private static DataNotificationsManager instance;

    private DataNotificationListener listener;
    private Queue<Map<String, String>> toNotify = new ArrayDeque<>();

    public static synchronized DataNotificationsManager getInstance() {
        synchronized (listenerLock) {
            if (instance == null) {
                instance = new DataNotificationsManager();
            }
            return instance;
        }
    }

    private DataNotificationsManager() {}

    public void setDataNotificationListener(DataNotificationListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
            if (listener != null) {
                // Draining happens while the lock is held, so a concurrent notify cannot slip in
                // between queued items. Passing null stops delivery, and later data is queued
                // again.
                while (!toNotify.isEmpty()) {
                    this.listener.onNotificationReceived(toNotify.poll());
                }
            }
        }
    }

    public void notifyNotificationReceived(Map<String, String> data) {
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onNotificationReceived(data);
            } else {
                toNotify.add(data);
            }
        }
    }

    public interface DataNotificationListener {
        void onNotificationReceived(Map<String, String> data);
    }
}
