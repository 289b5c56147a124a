/*
 * Copies a Location's readings into final fields when constructed, then serialises them with Gson,
 * which uses the field names as JSON keys.
 */
package valmeMex.valmeMex.data;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A location fix as the page receives it
 */
public class LocationModel {
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float accuracy;
    private final float bearing;
    private final float speed;
    private final long time;

    public LocationModel(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        accuracy = location.getAccuracy();
        bearing = location.getBearing();
        speed = location.getSpeed();
        time = location.getTime();
    }

    /**
     * Builds a new Gson on each call. Primitive fields are always written, zeros included; time is
     * in milliseconds since the epoch, as Location.getTime gives it.
     */
    public String toJSON() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
}
