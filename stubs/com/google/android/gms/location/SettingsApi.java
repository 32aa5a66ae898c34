// Stand-in for Google Play services' SettingsApi: the location settings are met when Android's
// LocationManager has GPS or network location switched on; otherwise the user would have to
// switch one on (RESOLUTION_REQUIRED).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {

    SettingsApi() { }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> all = manager.getAllProviders();
        boolean gpsPresent = all.contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = all.contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsUsable = gpsPresent && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkUsable = networkPresent && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(gpsPresent, gpsUsable, networkPresent, networkUsable);
        // RESOLUTION_REQUIRED even when neither provider exists, where the real check answers
        // SETTINGS_CHANGE_UNAVAILABLE, and the Status carries no resolution to start.
        int code = gpsUsable || networkUsable ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code), states));
    }
}
