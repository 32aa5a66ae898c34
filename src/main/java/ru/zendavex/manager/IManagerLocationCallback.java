/*
 * LocationManager hands back either the found locations or the failed server response.
 */
package ru.zendavex.manager;

import java.util.ArrayList;

import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.Location;

/**
 * Result of a location search of LocationManager.
 */
public interface IManagerLocationCallback {
    void onFinish(ArrayList<Location> locations);

    void onException(LPResponse response);
}
