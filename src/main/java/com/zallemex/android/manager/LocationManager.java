/*
 * Wraps the fused location provider so a caller receives location fixes through
 * LocationUpdateListener. The constructor builds one callback, which forwards each result's last
 * location to the listener, and one high-accuracy request timed by the interval constants.
 * requestLocationUpdates registers that pair with delivery on the main looper, and
 * removeLocationUpdates unregisters the same callback, so calls go start then stop. A
 * SecurityException from either call is only logged, and the method returns normally.
 */
package com.zallemex.android.manager;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.zallemex.android.utils.Constants;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Manager class for location updates
 * <pre>
 * Responsible for:
 * - start {@link com.google.android.gms.location.FusedLocationProviderClient}
 * - create listen location actions
 * - return location to notify listener
 * </pre>
 */
public class LocationManager {

    private static final String LOG_TAG = LocationManager.class.getSimpleName();

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    public LocationManager(Context context, final LocationUpdateListener locationUpdateListener) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Kept in a field because removal must pass this exact object; a fresh callback would not
        // match the registration.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                //Notify listener
                locationUpdateListener.onLocationUpdated(locationResult.getLastLocation());
            }
        };

        // Interval is the normal update rate, while fastest interval caps how often fixes arrive
        // when other requests on the device run faster.
        locationRequest = new LocationRequest()
                .setInterval(Constants.LOCATION_UPDATE_INTERVAL)
                .setFastestInterval(Constants.LOCATION_FASTEST_UPDATE_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @SuppressWarnings("MissingPermission")
    public void requestLocationUpdates() {
        try {
            // Passing the main looper delivers onLocationResult, and so the listener call, on the
            // main thread.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                    Looper.getMainLooper());

            Log.d(LOG_TAG, "Start listen location actions");
        } catch (SecurityException securityException) {
            Log.d(LOG_TAG, "Start listen location actions error: " + securityException.getMessage());
        }
    }

    public void removeLocationUpdates() {
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback);

            Log.d(LOG_TAG, "Stop listen location actions");
        } catch (SecurityException securityException) {
            Log.d(LOG_TAG, "Stop listen location actions error: " + securityException.getMessage());
        }
    }

    /**
     * Interface to notify listeners about new location
     */
    public interface LocationUpdateListener {
        void onLocationUpdated(Location location);
    }
}
