package com.beldario.appid1849.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * The user's location from the platform LocationManager: the latest update while updates run,
 * otherwise the newest last known fix. Without the location permission it has none.
 */
public class MyLocationManager implements LocationListener {
    private final LocationManager manager;
    private final String provider;
    private Location location;

    /** @param provider a LocationManager provider, or "" for every enabled one */
    public MyLocationManager(Context context, String provider) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.provider = provider;
    }

    public void startPeriodicUpdates() {
        try {
            // With provider "", one listener gets updates from every enabled provider. The latest
            // fix from any provider wins, whatever its accuracy.
            for (String p : providers()) {
                // Updates come at most every 10 s and after at least 10 m. Callbacks use the
                // calling thread's Looper, so call this from a looper thread.
                manager.requestLocationUpdates(p, 10000, 10, this);
            }
        } catch (SecurityException e) {
            Log.d("MyLocationManager", "no location permission");
        }
    }

    public void stopPeriodicUpdates() {
        // Removes this listener from every provider at once.
        manager.removeUpdates(this);
    }

    /** The platform manager keeps no client connection, so this only ends the updates. */
    public void disconnectClient() {
        stopPeriodicUpdates();
    }

    public Location getLocation() {
        // The last update is kept after updates stop and is preferred over any newer last known
        // fix.
        if (location != null) {
            return location;
        }
        Location newest = null;
        try {
            for (String p : providers()) {
                Location last = manager.getLastKnownLocation(p);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
        } catch (SecurityException e) {
            Log.d("MyLocationManager", "no location permission");
        }
        return newest;
    }

    private List<String> providers() {
        // Only enabled providers are used. With none enabled, getLocation returns null.
        return provider.isEmpty() ? manager.getProviders(true) : Collections.singletonList(provider);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
