// Stand-in for Google Play services location (its app cannot run here): fixes come from Android's own
// android.location.LocationManager; tasks are the real play-services-tasks.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
