/*
 * Builds topic names from app GUIDs, one per NotificationType.
 */
package valmeMex.valmeMex.notifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FirebaseTopicGenerator {
    private FirebaseTopicGenerator() {
    }

    /**
     * Dashes become underscores; UI gives the bare result and any other type, null included, gets
     * the prefix, e.g. "ab-c1" gives "ab_c1" or "DATA_ONLY_ab_c1". A null appGuid throws
     * NullPointerException.
     */
    public static String convertAppGuidToTopic(String appGuid, NotificationType type) {
        appGuid = appGuid.replace("-", "_");
        if (type == NotificationType.UI) {
            return appGuid;
        }
        return "DATA_ONLY_" + appGuid;
    }

    public static List<String> getTopicsForAppGuid(String appGuid) {
        return Arrays.asList(convertAppGuidToTopic(appGuid, NotificationType.DataOnly),
                convertAppGuidToTopic(appGuid, NotificationType.UI));
    }

    /**
     * Two topics per GUID, data-only first, in the same order as getTopicsForAppGuid.
     */
    public static Collection<String> convertAppGuidsToTopics(Collection<String> appGuids) {
        ArrayList<String> result = new ArrayList<>();
        for (String appGuid : appGuids) {
            result.add(convertAppGuidToTopic(appGuid, NotificationType.DataOnly));
            result.add(convertAppGuidToTopic(appGuid, NotificationType.UI));
        }
        return result;
    }
}
