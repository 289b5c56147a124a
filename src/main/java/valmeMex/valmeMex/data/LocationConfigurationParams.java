/*
 * Converts caller-supplied location settings into values for a LocationRequest. Intervals arrive
 * in seconds and are stored in milliseconds, and a 0–3 level is mapped to a LocationRequest
 * priority constant.
 */
package valmeMex.valmeMex.data;

import com.google.android.gms.location.LocationRequest;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Allows for configuring location updates
 */
public class LocationConfigurationParams {

    public long interval;   // ms
    public long fastestInterval; // ms
    public int priorityMode;

    private static final long SECOND_IN_MILLIS = 1000;

    public LocationConfigurationParams(long interval, long fastestInterval, int priorityMode) {
        // Inputs are seconds, so an interval of 5 is stored as 5000 ms.
        this.interval = interval * SECOND_IN_MILLIS;
        this.fastestInterval = fastestInterval * SECOND_IN_MILLIS;
        // Higher input means more accuracy, from 3 for high accuracy down to 0 for no power.
        switch(priorityMode) {
            case 3:
                this.priorityMode = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 2:
                this.priorityMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 1:
                this.priorityMode = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 0:
                this.priorityMode = LocationRequest.PRIORITY_NO_POWER;
                break;
            // Any other level, such as 7 or -1, falls back to balanced and is logged rather than
            // rejected.
            default:
                this.priorityMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                Logger.logDebug("LocationConfigurationParams: got unexpected priority mode: "
                        + priorityMode + " using balanced mode");
                break;
        }
    }
}
