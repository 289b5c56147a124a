// Stand-in for Google Play services location (its app cannot run here): fixes come from Android's own
// android.location.LocationManager; tasks are the real play-services-tasks.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
