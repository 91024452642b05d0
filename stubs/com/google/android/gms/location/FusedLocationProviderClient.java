// Stand-in for Google Play services fused location (play-services-location): the last fix and updates come from the platform's LocationManager (GPS, then network).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** Registrations are process-wide, as in the real service: any client can remove a listener. */
    private static final Map<LocationListener, android.location.LocationListener> FORWARDERS = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Location> getLastLocation() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new Task<>(null, new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission"));
        }
        Location fix = null;
        for (String provider : PROVIDERS) {
            // Network is read only when GPS is absent or has no cached fix, while the fused
            // provider returns its best recent fix from all sources.
            if (fix == null && manager().getAllProviders().contains(provider)) {
                fix = manager().getLastKnownLocation(provider);
            }
        }
        return new Task<>(fix, null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        android.location.LocationListener forwarder = listener::onLocationChanged;
        try {
            for (String provider : PROVIDERS) {
                if (manager().getAllProviders().contains(provider)) {
                    // A listener can get fixes from both providers interleaved, while the fused
                    // provider delivers one merged stream.
                    manager().requestLocationUpdates(provider, request.intervalMillis, 0f, forwarder, looper);
                }
            }
        } catch (SecurityException e) {
            manager().removeUpdates(forwarder);
            return new Task<>(null, e);
        }
        synchronized (FORWARDERS) {
            FORWARDERS.put(listener, forwarder);
        }
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder;
        synchronized (FORWARDERS) {
            forwarder = FORWARDERS.remove(listener);
        }
        if (forwarder != null) {
            manager().removeUpdates(forwarder);
        }
        return new Task<>(null, null);
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
