/*
 * Groups string constants for notification actions and intent extras in two holder classes that
 * cannot be instantiated.
 */
package valmeMex.valmeMex.notifications;

public class NotificationConstants {
    /**
     * APP_SYNC_REQUIRED is the data "name" value FirebaseMessageHandler handles silently.
     */
    public class Action {
        public static final String APP_SYNC_REQUIRED = "APP_SYNC_REQUIRED";
        public static final String OPEN_APP = "OPEN_APP";
        public static final String DEEP_LINK = "DEEP_LINK";

        private Action() {
        }
    }

    public class Intent {
        public static final String EXTRA_NAME = "name";
        public static final String EXTRA_APP_GUID = "appGuid";
        public static final String EXTRA_IS_NOTIFICATION = "isNotification";
        public static final String EXTRA_HASH_STATE = "hashState";

        private Intent() {
        }
    }

    private NotificationConstants() {
    }
}
