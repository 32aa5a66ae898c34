/*
 * Tracks the device position through LocationManager and, when allowed, reports it to the server.
 * getProvider picks the provider and also refreshes the shared LPGeoPoint and the services-enabled
 * flag. It is called from the constructor, the listener callbacks and update start. Each fix
 * updates the public lat, lng and curentLocation fields and may start a server upload, with
 * updateTask allowing one upload at a time. Starting and stopping updates run inside onPostExecute
 * of empty context-less LPAsyncTasks, so no dialog appears and the LocationManager calls run on
 * the main thread.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

public class LPGeoLocation {
    private static final String TAG = "LPGeoLocation";
    /**
     * Metres, passed as the minimum distance, so smaller moves do not trigger callbacks.
     */
    private static final int UPDATE_MIN_DISTANCE = 500;
    /**
     * 300000 ms, five minutes; sleep mode multiplies it by five to 1500000 ms, 25 minutes.
     */
    private static final int UPDATE_MIN_TIME = 1000 * 60 * 5;
    /**
     * Projected integer position; getLastX, getLastY and hasLastLocation read from here, not from
     * lat and lng.
     */
    private final LPGeoPoint mLocation = new LPGeoPoint();
    private LocationListener locationListener;
    private boolean isLocationServicesEnabled = false;
    private LPAsyncTask<Long, Void, LPResponse> updateTask;
    private long lastX = 0, lastY = 0;
    /**
     * Degrees, 0 until a location is known.
     */
    public double lng = 0;
    public double lat = 0;
    /**
     * Fetched when the object is built, so LPApplication must already have an instance.
     */
    public LocationManager locationManager = (LocationManager) LPApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    public Location curentLocation;

    public LPGeoLocation() {
        // Seeds the position from the chosen provider's last fix. With no enabled provider the
        // listener is still built, but lat and lng stay 0.
        String provider = getProvider();

        if (provider != null) {
            Location l = locationManager.getLastKnownLocation(provider);
            curentLocation = l;
            // setNewLocation ignores null, so a provider with no stored fix leaves the point as it
            // was.
            mLocation.setNewLocation(curentLocation);

            if (l != null) {
                lng = l.getLongitude();
                lat = l.getLatitude();
                Log.v("TEST", "LPGeoLocation " + l.toString() + " location getLatitude:" + l.getLatitude() + " location getLongitude:" + l.getLongitude());
            }
        }

        locationListener = new LocationListener() {
            // Called back when location changes
            public void onLocationChanged(Location location) {
                mLocation.setNewLocation(location);
                curentLocation = location;
                Log.v("TEST", "onLocationChanged " + location.toString() + " location getLatitude:" + location.getLatitude() + " location getLongitude:" + location.getLongitude());

                lng = location.getLongitude();
                lat = location.getLatitude();

                // Both conditions are checked on every fix, and updateLocationOnServer drops the
                // call while an earlier upload is still running.
                if (isLocationServicesEnabled() && Settings.getSendUserLocationPermissionIsEnabled()) {
                    updateLocationOnServer();
                }
            }

            public void onProviderDisabled(String provider) {
                // Calling getProvider only refreshes the cached point and enabled flag; the
                // listener stays registered with the provider it was given.
                Log.d("TEST", "disabled provider " + provider);
                getProvider();
            }

            public void onProviderEnabled(String provider) {
                Log.d("TEST", "enabled provider " + provider);
                getProvider();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("TEST", provider + " provider, status changed to " + status);
                getProvider();
            }
        };
    }


	public void startLocationUpdates(final boolean sleepMode) {
		// doInBackground does nothing; the task exists only to run onPostExecute on the main
		// thread, and the null context means no dialog is shown.
		new LPAsyncTask<Void, Void, Void>(null) {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);

				try {
					String bestProvider = getProvider();
					Log.v("TEST", "startLocationUpdates sleepMode" + sleepMode + " bestProvider:" + bestProvider);

					if (bestProvider != null) {
						// Get coarse location updates approx. every UPDATE_MIN_TIME milliseconds
						// or when the location changes by UPDATE_MIN_DISTANCE meters
						locationManager.requestLocationUpdates(bestProvider, sleepMode ? UPDATE_MIN_TIME*5 : UPDATE_MIN_TIME, UPDATE_MIN_DISTANCE, locationListener);
					} else if (locationManager.getAllProviders().size() > 0) {
						// Some providers exist but none is enabled, so a background thread polls
						// every five seconds until the point has non-zero X and Y. It does not
						// register the listener and keeps polling while no provider is enabled.
						new Thread() {
							@SuppressWarnings("unused")
							@Override
							public void run() {

								boolean waiting = false;
								while (!waiting) {
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
									}
									String provider = getProvider();
									if (provider != null) {
										// getLastKnownLocation can return null here;
										// setNewLocation then leaves the point unchanged and the
										// loop goes on.
										Location l = locationManager.getLastKnownLocation(provider);
										mLocation.setNewLocation(l);

										if (hasLastLocation()) {
											waiting = true;
										}
									}
								}
							}
						}.start();
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		}.executeInThreadPool();
	}

    public void stopLocationUpdates(final boolean sleepMode) {
        // Unregisters the listener from all providers; sleepMode only appears in the log.
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Remove the location listener
                locationManager.removeUpdates(locationListener);

                Log.v("TEST", "stopLocationUpdates sleepMode" + sleepMode);
            }
        }.executeInThreadPool();
    }

    public void updateLocationOnServer() {
        // A call while updateTask is set returns at once. The field is cleared on the main thread
        // when the task completes or is cancelled, so one upload runs at a time.
        if (updateTask != null) {
            return;
        }
        // The coordinates are captured before the task starts, so fixes that arrive while it runs
        // do not change what is sent.
        final long x = mLocation.getX();
        final long y = mLocation.getY();
        updateTask = new LPAsyncTask<Long, Void, LPResponse>(null) {

            @Override
            protected LPResponse doInBackground(Long... params) {
                // Below the user-authorised status the server is not called, and new LPResponse(0,
                // "", "") is returned.
                if (LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
                    return LPApplication.getInstance().getAccountService().updateLocation(params[0], params[1]);
                } else {
                    return new LPResponse(0, "", "");
                }

            }

            @Override
            protected void onPostExecute(LPResponse res) {
                super.onPostExecute(res);

                updateTask = null;
            }

            @Override
            protected void onCancelled(LPResponse lpResponse) {
                super.onCancelled(lpResponse);

                updateTask = null;
            }
        };
        updateTask.executeInThreadPool(x, y);

        lastX = (long) Math.ceil((double) x / 100);
        lastY = (long) Math.ceil((double) y / 100);
    }

    /**
     * Priority is network, then GPS, then passive. The first that exists and is enabled wins, and
     * null means none is enabled.
     */
    private String getProvider() {
        // Besides choosing, it overwrites the point with the chosen provider's last fix when one
        // exists and updates the enabled flag. Callers that ignore the return value still refresh
        // both.
        String res = null;
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {// Приоритет определения от локейшена через wi-fi и сотового оператора
            res = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// ежели телефон не определился через локейшен провайдеры пытаемся узнать через gps
            res = LocationManager.GPS_PROVIDER;
        } else if (locationManager.getProvider(LocationManager.PASSIVE_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            res = LocationManager.PASSIVE_PROVIDER;
        }

        if (res != null) {
            mLocation.setNewLocation(locationManager.getLastKnownLocation(res));
            isLocationServicesEnabled = true;
        } else {
            isLocationServicesEnabled = false; // локейшн провайдеры не активны (они стоят в настройках как не активированные)
        }
        Log.v("TEST", "best provider:" + res);
        return res;
    }

    public boolean isLocationServicesEnabled() {
        return isLocationServicesEnabled;
    }

    public boolean hasLastLocation() {
        // Both coordinates must be non-zero, so the initial 0 before any fix counts as no
        // location.
        return mLocation.getX() != 0 && mLocation.getY() != 0;
    }

    public long getLastX() {
        return mLocation.getX();
    }

    public long getLastY() {
        return mLocation.getY();
    }
}
