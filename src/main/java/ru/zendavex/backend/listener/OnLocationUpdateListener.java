/*
 * Callback for a location source: receives each new position and each switch of the location
 * service on or off.
 */
package ru.zendavex.backend.listener;

import android.location.Location;

/**
 * Listener of GeoLocationService: new positions and switching of the location service.
 */
public interface OnLocationUpdateListener {
    void onLocationUpdate(Location location);

    void onLocationStateChanged(boolean enabled);
}
