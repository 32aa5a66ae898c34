/*
 * Tracks the device location through the fused provider of Google Play services and passes each
 * fix to a static set of listeners and, when the user allows it, to the server. The constructor
 * builds the request and starts connecting. onConnected seeds lastKnownLocation from the
 * provider's cached fix, and startLocationUpdates later subscribes this object on a dedicated
 * looper thread, retrying until the client is connected. Every fix goes through onLocationChanged,
 * which stores it in the field and in Settings before notifying listeners.
 * checkIsLocationServicesEnabled reports the device's location settings asynchronously through the
 * same listeners.
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.listener.OnLocationUpdateListener;
import ru.zendavex.data.LPResponse;

public class GeoLocationService implements
        GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.location.LocationListener {

    private static final String TAG = "GeoLocationService";

    /**
     * With 5 * 60 * 1000, the request asks for a fix about every 300000 ms and accepts fixes as
     * often as every 150000 ms. Fixes that moved less than 50 meters are dropped.
     */
    private static final int UPDATE_MIN_TIME = 5 * 60 * 1000; // 5 min
    private static final int UPDATE_MIN_DISTANCE = 50; // meters

    /**
     * Used as a concurrent set, with the same object as key and value. Because it is static, every
     * instance notifies the same listeners. Adding or removing a listener during a notification
     * loop does not throw ConcurrentModificationException.
     */
    private static ConcurrentHashMap<OnLocationUpdateListener, OnLocationUpdateListener> listeners =
            new ConcurrentHashMap<OnLocationUpdateListener, OnLocationUpdateListener>();

    private boolean isLocationServicesEnabled = false;
    private boolean isGeoLocationServiceEnabled = false;

    /**
     * Non-null while a server update is in flight, and updateLocationOnServer returns early in
     * that case. The task's completion or cancellation resets it.
     */
    private LPAsyncTask<Long, Void, LPResponse> updateTask;

    /**
     * Set by onConnected and onLocationChanged, and cleared when the settings check returns
     * RESOLUTION_REQUIRED or SETTINGS_CHANGE_UNAVAILABLE. getLastX, getLastY and
     * updateLocationOnServer all read it.
     */
    private Location lastKnownLocation;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    public GeoLocationService() {

        // заводим гугловый запрос
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_MIN_TIME);
        locationRequest.setFastestInterval(UPDATE_MIN_TIME / 2);
        locationRequest.setSmallestDisplacement(UPDATE_MIN_DISTANCE);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // connect() is asynchronous; onConnected runs on this object once the connection succeeds.
        googleApiClient = new GoogleApiClient.Builder(LPApplication.getInstance())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {

        // The fix is stored before updateLocationOnServer runs, because that method reads this
        // field rather than the argument.
        lastKnownLocation = location;
        Settings.setLastLocation(location);
        Log.v("TEST", "onLocationChanged " + location.toString() + " location getLatitude:" + location.getLatitude() + " location getLongitude:" + location.getLongitude());

        if (Settings.getSendUserLocationPermissionIsEnabled()) {
            updateLocationOnServer();
        }
        // уведомляем всех слушателей
        for (OnLocationUpdateListener locationUpdateListener : listeners.keySet()) {
            locationUpdateListener.onLocationUpdate(location);
        }
    }

    /**
     * Returns {country, city}. Both stay null when no address is found or the lookup throws, and
     * either one can be null when the address lacks it. getFromLocation blocks while it resolves,
     * so the calling thread waits.
     */
    public String[] getGeocodingData(Location location) {

        String[] result = new String[2];
        Geocoder geocoder = new Geocoder(LPApplication.getInstance(), LPApplication.currentLocale);
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                String City = addresses.get(0).getLocality();
                Log.v("TEST", "addresses.get(0):" + addresses.get(0).toString());
                String country = addresses.get(0).getCountryName();
                result[0] = country;
                result[1] = City;
            }
        } catch (Exception e) {
            e.printStackTrace(); // getFromLocation() may sometimes fail
        }

        return result;
    }

    public void startLocationUpdates() {

        // The dedicated thread gets its own Looper because requestLocationUpdates without a looper
        // argument delivers callbacks on the calling thread's looper. The thread therefore stays
        // in Looper.loop to receive them.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // This must come before new Handler(), which needs a looper on the current
                    // thread.
                    Looper.prepare();
                    if (googleApiClient.isConnected()) {
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Without both location permissions, nothing is requested and no
                                // retry is scheduled.
                                if (checkPermission()) {
                                    Log.v("TEST", "onLocationChanged START");
                                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, GeoLocationService.this);
                                }
                            }
                        });
                    } else {
                        // Not connected yet: retries after 3000 ms. Each retry quits this looper and calls
                        // startLocationUpdates(), which starts another thread with its own looper.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Looper.myLooper().quit();
                                startLocationUpdates();
                            }
                        }, 3000);
                    }
                    // Blocks here for the life of the thread. Any exception in setup or dispatch
                    // is swallowed, and the thread ends.
                    Looper.loop();
                } catch (Exception e) {

                }
            }
        };
        thread.start();
    }

    public void stopLocationUpdates() {

        // While the client is not connected, this reposts itself on the main looper every 1000 ms
        // until it connects, with no limit on attempts.
        if (googleApiClient.isConnected()) {
            Log.v("TEST", "onLocationChanged STOP");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopLocationUpdates();
                }
            }, 1000);
        }
    }

    // метод для апдейта локейшина на беке
    public void updateLocationOnServer() {

        // если уже вызвали, то больше не зовем
        if (updateTask != null) {
            return;
        }

        // вызываем апдейт локейшена
        LPGeoPoint geoPoint = new LPGeoPoint();
        geoPoint.setNewLocation(lastKnownLocation);

        // Only an app whose status is at least APP_STATUS_USER_AUTH sends the update; otherwise
        // updateTask stays null and the next fix tries again.
        if (LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
            updateTask = new LPAsyncTask<Long, Void, LPResponse>(null) {

                @Override
                protected LPResponse doInBackground(Long... params) {
                    // params[0] and params[1] are the X and Y values passed to executeInThreadPool
                    // below.
                    return LPApplication.getInstance().getAccountService().updateLocation(params[0], params[1]);
                }

                @Override
                protected void onPostExecute(LPResponse result) {
                    super.onPostExecute(result);
                    // получаем данные
                    if (!result.ok) {
                        if (result.strErr != null && result.strErr.length() > 0) {
                        }
                    }
                    // Clearing the guard on completion lets the next fix start a new request; the
                    // result's error fields do not change this.
                    updateTask = null;
                }

                @Override
                protected void onCancelled(LPResponse result) {
                    super.onCancelled(result);
                    updateTask = null;
                }
            };
            updateTask.executeInThreadPool(geoPoint.getX(), geoPoint.getY());
        }
    }

    /**
     * Converts through a fresh LPGeoPoint on each call, so the value follows the current
     * lastKnownLocation.
     */
    public long getLastX() {
        LPGeoPoint geoPoint = new LPGeoPoint();
        geoPoint.setNewLocation(lastKnownLocation);
        return geoPoint.getX();
    }

    public long getLastY() {
        LPGeoPoint geoPoint = new LPGeoPoint();
        geoPoint.setNewLocation(lastKnownLocation);
        return geoPoint.getY();
    }

    /**
     * Returns the constant false at once. The real outcome arrives later in the callback, which
     * updates isGeoLocationServiceEnabled and calls onLocationStateChanged on every listener.
     */
    public boolean checkIsLocationServicesEnabled(final Activity context, final boolean showSettings) {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                // Status codes other than these three leave the flag as it was, and listeners are
                // still notified with that value.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        isGeoLocationServiceEnabled = true;
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        isGeoLocationServiceEnabled = false;
                        lastKnownLocation = null;
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        isGeoLocationServiceEnabled = false;
                        lastKnownLocation = null;
                        break;
                }
                Log.v("TEST", "listener:"+listeners.size());
                for (OnLocationUpdateListener locationUpdateListener : listeners.keySet()) {
                    locationUpdateListener.onLocationStateChanged(isGeoLocationServiceEnabled);
                }
                // The states object can be null, in which case the log below is skipped.
                if (locationSettingsStates == null) return;
                Log.v("TEST", "connected:LocationSettingsStates:"+
                        "isGpsPresent:"+locationSettingsStates.isGpsPresent()+
                        " isGpsUsable:"+locationSettingsStates.isGpsUsable()+
                        " isNetworkLocationPresent:"+locationSettingsStates.isNetworkLocationPresent()+
                        " isNetworkLocationUsable:"+locationSettingsStates.isNetworkLocationUsable()+
                        " isLocationPresent:"+locationSettingsStates.isLocationPresent()+
                        " isLocationUsable:"+locationSettingsStates.isLocationUsable());
                if(
                        ( !locationSettingsStates.isGpsPresent() || !locationSettingsStates.isGpsUsable()) &&
                                ( !locationSettingsStates.isNetworkLocationPresent() || !locationSettingsStates.isNetworkLocationUsable())

                        ) {
                    // no usable location provider; nothing is done here
                }
            }
        });
        return false;
    }

    public boolean hasLastLocation() {
        return lastKnownLocation != null;
    }

    public static void addLocationUpdateListener(OnLocationUpdateListener listener) {
        // The same object is key and value, so adding a listener twice keeps one entry. A null
        // listener makes ConcurrentHashMap throw NullPointerException.
        listeners.put(listener, listener);
    }

    public static void removeLocationUpdateListener(OnLocationUpdateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Without permission, connecting does not seed the last location. getLastLocation can also
        // return null when the provider has no cached fix.
        if (!checkPermission()) {
            return;
        }
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        Log.v("TEST", "connected! mLastLocation:" + mLastLocation + " hasLastLocation():" + hasLastLocation());
        if (mLastLocation != null ) {
            lastKnownLocation = mLastLocation;
            Settings.setLastLocation(mLastLocation);
            Log.v("TEST", "has last location on connect lat:" + mLastLocation.getLatitude() + " lng:" + mLastLocation.getLongitude());
            // Here listeners hear of the fix before the server update starts, the reverse of the
            // order in onLocationChanged.
            for (OnLocationUpdateListener locationUpdateListener : listeners.keySet()) {
                locationUpdateListener.onLocationUpdate(lastKnownLocation);
            }
            // As in onLocationChanged, this sends to the server only when the user's
            // send-location setting allows it.
            if (Settings.getSendUserLocationPermissionIsEnabled()) {
                updateLocationOnServer();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public boolean isGeoLocationServiceEnabled() {
        return isGeoLocationServiceEnabled;
    }

    /**
     * Both fine and coarse location permissions must already be granted; this only checks and
     * never prompts the user.
     */
    public boolean checkPermission() {

        return (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 8001) &&
                checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, 8002));
    }

    public boolean checkSelfPermission(String permission, int requestCode) {

        return (ContextCompat.checkSelfPermission(LPApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED);
    }
}
