/*
 * Delivers fused location fixes from Google Play services to one listener at a time, through a
 * single instance shared by the whole process. A registration first stops any earlier updates and
 * stores the new listener. It then asks the settings client whether the request can be met.
 * Updates are requested only after that asynchronous check succeeds and fine location permission
 * is granted. Every fix arrives through one shared callback, which forwards it to whichever
 * listener is current. A failed settings check or a missing permission is reported through
 * onLocationFailure with a LocationError category.
 */
package valmeMex.valmeMex.helpers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;

public class LocationManager {
    private static final long SECOND_IN_MILLIS = 1000;
    private static final long HIGH_ACCURACY_INTERVAL = 5 * SECOND_IN_MILLIS;
    /**
     * Works out to 500 ms, a tenth of the 5000 ms interval.
     */
    private static final long HIGH_ACCURACY_FASTEST_INTERVAL = HIGH_ACCURACY_INTERVAL / 10;

    private FusedLocationProviderClient mLocationClient;
    /**
     * The one receiver of fixes and failures, or null when nothing is registered. The settings
     * callback compares it by identity to drop stale checks.
     */
    private OnLocationUpdateListener mListener;
    private final static Object singletonLocker = new Object();
    private static LocationManager INSTANCE;
    /**
     * Shared by all registrations, so stopLocationUpdates can remove it without knowing which
     * request added it.
     */
    private LocationCallback mLocationCallbacks = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the newest fix in a batch is logged and forwarded.
            Location result = locationResult.getLastLocation();
            Logger.logDebug("LocationManager: got result! " + new LocationModel(result).toJSON());
            if (mListener != null) {
                mListener.onLocationUpdate(result);
            }
        }
    };

    /**
     * LOCATION_SETTINGS means the device settings do not meet the request and the exception can be
     * resolved. OTHER covers any other failure of the settings check.
     */
    public enum LocationError {
        NO_PERMISSION,
        LOCATION_SETTINGS,
        OTHER,
    }

    public interface OnLocationUpdateListener {
        void onLocationUpdate(Location location);

        void onLocationFailure(LocationError type, Exception e);
    }

    private LocationManager() {
        mLocationClient = LocationServices.getFusedLocationProviderClient(AppSheetApplication.getContext());
    }

    /**
     * Creates the instance lazily. The second null test inside the lock stops two racing threads
     * from each building one.
     */
    public static LocationManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new LocationManager();
                }
            }
        }

        return INSTANCE;
    }

    public void registerForLocation(OnLocationUpdateListener listener, LocationConfigurationParams locationConfigurationParams) {
        // Passes the caller's interval, fastest interval and priority straight into the request.
        registerLocationRequest(listener, getLocationRequest(locationConfigurationParams.interval, locationConfigurationParams.fastestInterval, locationConfigurationParams.priorityMode));
    }

    public void registerForHighAccuracyLocation(OnLocationUpdateListener listener) {
        registerLocationRequest(listener, getHighAccuracyLocationRequest());
    }

    private void registerLocationRequest(OnLocationUpdateListener listener, final LocationRequest locationRequest) {
        // Removes the shared callback's updates and clears the old listener, so only one request
        // stays active.
        if (mListener != null) {
            stopLocationUpdates();
        }

        mListener = listener;

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(AppSheetApplication.getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());


        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                if (mListener != listener) {
                    // stopped, or replaced by a newer request, while the settings were checked
                    return;
                }
                if (ActivityCompat.checkSelfPermission(AppSheetApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mLocationClient.requestLocationUpdates(locationRequest, mLocationCallbacks, null /* Looper */);
                    Logger.logDebug("LocationManager: location updates requested");
                } else {
                    Logger.logDebug("LocationManager: No permission for you!!");
                    // Nothing is reported if the listener was cleared before this point.
                    if (mListener != null) {
                        mListener.onLocationFailure(LocationError.NO_PERMISSION, new Exception("missing permission"));
                    }
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.logDebug("LocationManager: task failed: " + e.getMessage());
                if (mListener != null) {
                    // A resolvable exception carries a resolution that can prompt the user to
                    // change location settings, so it gets its own category.
                    if (e instanceof ResolvableApiException) {
                        mListener.onLocationFailure(LocationError.LOCATION_SETTINGS, e);
                    } else {
                        mListener.onLocationFailure(LocationError.OTHER, e);
                    }
                }
            }
        });
    }

    /**
     * Clearing the listener also makes any settings check still pending for the old listener
     * return without requesting updates, because the listener no longer matches.
     */
    public void stopLocationUpdates() {
        mLocationClient.removeLocationUpdates(mLocationCallbacks);
        mListener = null;
        Logger.logDebug("location updates stopped");
    }

    private LocationRequest getHighAccuracyLocationRequest() {
        return getLocationRequest(HIGH_ACCURACY_INTERVAL, HIGH_ACCURACY_FASTEST_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * setInterval sets the desired update rate, and setFastestInterval caps how often fixes may be
     * delivered.
     */
    private LocationRequest getLocationRequest(long interval, long fastestInterval, int priorityMode) {
        return new LocationRequest()
                .setInterval(interval)
                .setFastestInterval(fastestInterval)
                .setPriority(priorityMode);
    }
}
