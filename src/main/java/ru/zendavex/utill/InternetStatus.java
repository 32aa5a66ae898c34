/*
 * Reports network availability through Android's ConnectivityManager. isOnline queries the active
 * network on every call. The Wi-Fi info behind isEnabledWifi is captured once in the constructor.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetStatus {
	
	private final Context context;
	
	private final ConnectivityManager connectivity;
	
	private NetworkInfo wifiInfo;
	private NetworkInfo mobileInfo;
	private NetworkInfo networkInfo;
	private static final String TAG = "InternetStatus";

	public InternetStatus(Context context) {
		super();
		this.context = context;
		connectivity = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} else {
			Log.d(TAG, "no connectivity");
		}
	}


	/**
	 * Reflects the Wi-Fi state captured at construction and does not follow later changes; it is
	 * false if the connectivity service was unavailable.
	 */
	public boolean isEnabledWifi() {

		return (wifiInfo != null && wifiInfo.isAvailable());
	}


	/** Проверка наличия сети */
	public boolean isOnline() {

		boolean res = false;

		if (connectivity == null) {
			
			return res;

		} else {
			// Queried fresh on each call; the network must be both available and connected to
			// count as online.
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

			// Если обнаружен интернет, то вернется true.
			if (networkInfo != null &&
					networkInfo.isAvailable() &&
					networkInfo.isConnected()) {
				res = true;

			}
		}

		return res;
	}
	
}
