/*
 * Asks for a single location fix from the network provider, or from GPS when the network provider
 * is off, and passes latitude and longitude to the caller's listener. start stores the listener
 * that onLocationChanged later calls, so start must come first.
 */
package com.ralbetra.x1.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Asks for one location update from the first enabled provider. The caller removes it as a
 * listener when it gives up waiting.
 */
public class LocationSingleUpdate implements LocationListener {
    private final LocationManager locationManager;
    private LocationReceivedListener listener;

    public interface LocationReceivedListener {
        void onLocationReceived(double latitude, double longitude);

        void onError();
    }

    public LocationSingleUpdate(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void start(LocationReceivedListener listener) {
        this.listener = listener;
        // The array order gives the network provider priority; only the first enabled provider is
        // asked.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // The update is delivered on the main thread.
                locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                return;
            }
        }
        // When neither provider is enabled, onError is called straight away and nothing is
        // requested.
        listener.onError();
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationReceived(location.getLatitude(), location.getLongitude());
    }
}
