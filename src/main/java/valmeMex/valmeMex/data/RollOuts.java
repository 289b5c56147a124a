package valmeMex.valmeMex.data;

import java.util.HashMap;

/**
 * Stores events where roll outs should be enabled or not.
 */
public class RollOuts {

    /**
     * Settings for rollouts
     */
    private HashMap<String, Boolean> mRollOuts = new HashMap<String,Boolean>();

    /**
     * Add the specified rollout to the in memory collection of rollout settings.
     * @param rollOut name of rollout.
     * @param inRollOut Setting for rollout.
     */
    public void setRollOut(RollOutName rollOut, boolean inRollOut) {
        // Keyed by the enum constant name. Setting the same rollout again replaces the earlier
        // value.
        mRollOuts.put(rollOut.name(), inRollOut);
    }

    /**
     * Return true if the specified rollout is enabled.
     * @param rollOut
     * @return true if enabled.
     */
    public boolean inRollOut(RollOutName rollOut) {
        // A rollout never set reads as disabled, because get returns null and only TRUE counts.
        Boolean status = mRollOuts.get(rollOut.name());
        return Boolean.TRUE.equals(status);
    }

    /**
     * Enum of the rollout names that the server knows about.
     */
    public enum RollOutName {

        /** Send images to firebase instead of directly to blob storage. */
        firebaseImages
    }
}
