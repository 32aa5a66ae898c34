/*
 * Looks up locations whose names match text the caller supplies. The caller first sets the text
 * with setNameSuggestion, then getLocationList asks the account service for matches of the filter
 * type given to the constructor and builds a Location from each entry of the response's "geo"
 * array. The result is both passed to the optional callback and returned, so callers can use
 * either.
 */
package ru.zendavex.manager.location;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.Location;
import ru.zendavex.manager.IManagerLocationCallback;

public class LocationManager {

	private static final String TAG = LocationManager.class.getSimpleName();
	public static final int TYPE_FILTER_CITY = 5;
	public static final int TYPE_FILTER_ANY = 9;

	private String nameSuggestion = "";
	private int filterType = TYPE_FILTER_ANY;

	public LocationManager(int filterType) {
		this.filterType = filterType;
	}

	public ArrayList<Location> getLocationList(final IManagerLocationCallback mIManagerLocationCallback) {
		ArrayList<Location> listLocation = new ArrayList<Location>();
		LPResponse response;
		try {
			// Text shorter than three characters returns an empty list with no request and no
			// callback, so "Mo" yields nothing and "Mos" triggers a lookup. A null text throws
			// here and ends in the catch, which reports an error.
			if (nameSuggestion.length() < 3) {
				return listLocation;
			}
			response = LPApplication.getInstance().getAccountService().loadLocation(filterType, nameSuggestion);
			JSONObject json = new JSONObject(response.strServerResponse);
			int errorNumber = json.optInt("errno");
			if (errorNumber != 0) {
				// Like the other paths, this one and the catch below skip the callback when it is
				// null.
				if (mIManagerLocationCallback != null) {
					mIManagerLocationCallback.onException(new LPResponse(errorNumber, response.strErr, response.strServerResponse));
				}
				return listLocation;
			}
			JSONArray jsonListCountry = json.optJSONArray("geo");
			// A response without a "geo" array is reported with code -1, the generic network error
			// text and the raw server response.
			if (jsonListCountry == null) {
				if (mIManagerLocationCallback != null) {
					mIManagerLocationCallback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
				}
				return listLocation;
			}
			int count = jsonListCountry.length();
			for (int i = 0; i < count; i++) {
				Location locationItem = new Location(jsonListCountry.getJSONObject(i));
				listLocation.add(locationItem);
			}
			if (mIManagerLocationCallback != null) {
				mIManagerLocationCallback.onFinish(listLocation);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
			if (mIManagerLocationCallback != null) {
				mIManagerLocationCallback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
			}
		}
		return listLocation;
	}

	public void setNameSuggestion(String querySuggestion) {
		this.nameSuggestion = querySuggestion;
	}

}
