/*
 * Wraps LocationManager as its own LocationListener. getLocation checks permission and providers,
 * registers this object for updates and seeds the cached fix. onLocationChanged then overwrites
 * the same fields through setLocation, so the getters return the latest fix seen from either path.
 * stopUsingGPS unregisters the listener through the locationManager field that getLocation stored.
 */
package com.telradex.common.environment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * The device position from LocationManager. Construction reads the last known fix from GPS, or
 * from the network when GPS has none, and keeps listening for updates until stopUsingGPS.
 * Without a location permission or an enabled provider, canGetLocation is false and the
 * coordinates stay 0.
 */
public class GPSTracker implements LocationListener {

    /**
     * Both limits are passed to requestLocationUpdates for each registered provider: 1000 * 60 =
     * 60 000 ms between updates and 10 m of movement.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // meters
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // ms

    private final Context context;
    private LocationManager locationManager;
    private boolean canGetLocation = false;

    /**
     * Last fix applied. It stays null until one arrives, and getLocation returns it unchanged when
     * the permission or both providers are missing.
     */
    private Location location;
    /**
     * Copied from location by setLocation, as are longitude and altitude. They stay 0 until a fix
     * arrives.
     */
    private double latitude = 0;
    private double longitude = 0;
    private double altitude = 0;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    /**
     * Refreshes and returns the last known fix, or null when none is available.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Without a location service or either permission, the earlier fix (possibly null) is
            // returned and canGetLocation is cleared.
            if (locationManager == null || !hasPermission()) {
                canGetLocation = false;
                return location;
            }

            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                canGetLocation = false;
                return location;
            }

            canGetLocation = true;
            Location found = null;

            // GPS is tried first. The network provider is registered and read only when GPS is
            // disabled or had no last known fix; with GPS enabled but no cached GPS fix, both
            // listeners end up registered.
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                found = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (found == null && isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                found = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // A null result keeps the previous fix rather than clearing it.
            if (found != null) {
                setLocation(found);
            }
        } catch (SecurityException e) {
            // A SecurityException from the location calls, for example when a permission is
            // revoked after the check, still returns the fix already held.
            canGetLocation = false;
        }

        return location;
    }

    private boolean hasPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void setLocation(Location newLocation) {
        location = newLocation;
        latitude = newLocation.getLatitude();
        longitude = newLocation.getLongitude();
        altitude = newLocation.getAltitude();
    }

    /**
     * Stops the location updates started by the constructor.
     */
    public void stopUsingGPS() {
        // Null when getSystemService returned no location service.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Meters above the WGS84 ellipsoid, 0 when the fix has none.
     */
    public double getAltitude() {
        return altitude;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Updates arrive on the main looper given at registration and replace the cached fix and
        // coordinates.
        setLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }
}
