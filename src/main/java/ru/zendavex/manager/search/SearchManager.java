/*
 * Pages through user search results for one account. The constructor loads that login's search
 * filters from the "searchData" shared preferences, falling back to the user's profile.
 * searchUsers turns the public filter fields into request parameters, advances the page counter
 * and passes the parsed users to the callback. nextPage and isNext form the paging contract:
 * loading stops when the server reports no more results, when a page comes back empty, or after
 * 200 pages. initSearchPreferences can be called again to reload the filters, and
 * isSearchSettingsUpdated then tells whether any of them changed.
 */
package ru.zendavex.manager.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class SearchManager implements ILoadingManager {
	private static final String TAG = SearchManager.class.getSimpleName();

	private final User mUser;
	/**
	 * Holds 1 while more pages may exist. It is set from the server's "more" field after each
	 * successful response and forced to 0 when a page yields no users.
	 */
	private int hasMore = 1;
	public static final int MIN_AGE_OFFSET = -3;
	public static final int MAX_AGE_OFFSET = 3;
	public static final int MAX_PAGE = 200;

	/**
	 * Zero-based index of the next page to request. Each searchUsers call sends it and then
	 * increments it, and setPage can rewind it.
	 */
	public Integer page = 0;
	public int spol = 3;
	public int startAge = 18;
	public int endAge = 70;
	public boolean online = false;
	public boolean showNearMe = false;
	public int purpose = 0;
	public int country = 0;
	public int region = 0;
	public int city = 0;
	/**
	 * Set only by initSearchPreferences, when a reload changed any filter compared with the values
	 * held before that call.
	 */
	public boolean isSearchSettingsUpdated = false;
	private int campaign = 0;

	public SearchManager(User user) {
		page = 0;
		mUser = user;
		initSearchPreferences();
	}

	public void searchUsers(final IManagerUsersCallback managerCallback, String... params) {
		synchronized (page) {
			// Without a user no request is made, and the callback receives null instead of a list.
			if (mUser == null) {
				managerCallback.onFinish(null);
				return;
			}
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("p", String.valueOf(page)));
			nameValuePairs.add(new BasicNameValuePair("pol", String.valueOf(mUser.sexId)));
			nameValuePairs.add(new BasicNameValuePair("spol", String.valueOf(spol)));
			// The counter advances before the request is sent, so a failed request still moves
			// paging on. For example, page 0 is sent and page becomes 1 whether or not loading
			// succeeds.
			page++;

			nameValuePairs.add(new BasicNameValuePair("bage", String.valueOf(startAge))); // Age young
			nameValuePairs.add(new BasicNameValuePair("tage", String.valueOf(endAge))); // Age old
			// For country, region and city, both 0 and -1 are sent as 0.
			if (country == 0 || country == -1) {
				nameValuePairs.add(new BasicNameValuePair("country", String.valueOf(0)));
			} else {
				nameValuePairs.add(new BasicNameValuePair("country", String.valueOf(country)));
			}
			if (region == 0 || region == -1) {
				nameValuePairs.add(new BasicNameValuePair("region", String.valueOf(0)));
			} else {
				nameValuePairs.add(new BasicNameValuePair("region", String.valueOf(region)));
			}
			if (city == 0 || city == -1) {
				nameValuePairs.add(new BasicNameValuePair("city", String.valueOf(0)));
			} else {
				nameValuePairs.add(new BasicNameValuePair("city", String.valueOf(city)));
			}
			if (purpose > 0) {
				nameValuePairs.add(new BasicNameValuePair("purp", String.valueOf(purpose)));
			}
			// Outside a locale whose language is "ru", the near-me flag is cleared on the field
			// itself. It then stays off for later calls until initSearchPreferences reloads it.
			if (!"ru".equals(LPApplication.currentLocale.getLanguage())) {
				showNearMe = false;
			}
			if (showNearMe) {
				// Inside this branch the flag is true, so "gmap" is sent only as "1"; otherwise
				// the parameter is left out.
				nameValuePairs.add(new BasicNameValuePair("gmap", showNearMe ? "1" : "0"));
			}
			if (campaign > 0) {
				nameValuePairs.add(new BasicNameValuePair("campaign", String.valueOf(campaign)));
			}
			nameValuePairs.add(new BasicNameValuePair("online", online && "ru".equals(LPApplication.currentLocale.getLanguage()) ? "1" : "0"));
			nameValuePairs.add(new BasicNameValuePair("foto", String.valueOf("1")));
			nameValuePairs.add(new BasicNameValuePair("newface", "0"));
			nameValuePairs.add(new BasicNameValuePair("elite", "0"));
			// Extra parameters are "key=value" strings. Any string that does not split into
			// exactly two parts is ignored, such as "flag", "a=b=c", or "a=" (split drops the
			// trailing empty part).
			if (params != null && params.length > 0) {
				for (String pair : params) {
					String[] splitPairs = pair.split("=");
					if (splitPairs.length == 2) {
						nameValuePairs.add(new BasicNameValuePair(splitPairs[0], splitPairs[1]));
					}
				}
			}
			String responseString = null;
			try {
				responseString = LPApplication.getInstance().getAccountService().loadPeopleOther(nameValuePairs).strServerResponse;
				JSONObject json = new JSONObject(responseString);
				int errorNumber = json.optInt("errno");
				// A nonzero errno is reported as -1 with the generic error text and the raw
				// response, and hasMore keeps its previous value.
				if (errorNumber != 0) {
					if (managerCallback != null) {
						managerCallback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), responseString));
					}
					return;
				}
				hasMore = json.optInt("more");
				// getJSONArray throws when "data" is missing, so that case ends in the catch
				// below.
				JSONArray jsonUsers = json.getJSONArray("data");
				int count = jsonUsers.length();
				ArrayList<OtherUser> listUsers = new ArrayList<OtherUser>();
				for (int i = 0; i < count; i++) {
					JSONObject jsonUser = jsonUsers.getJSONObject(i);
					final OtherUser dataUser = new OtherUser();
					LPResponse mLPResponse = dataUser.updateUserData(jsonUser);
					// A user that fails to parse is logged and skipped instead of failing the
					// whole page.
					if (mLPResponse.ok) {
						// Deleted users are filtered out, and with the online filter on so are
						// offline users.
						if (!dataUser.isDeleted() && (!online || dataUser.online || !online)) {
							listUsers.add(dataUser);
						}
					} else {
						Log.e(TAG, "SearchManager parse user error: " + mLPResponse.strErr);
					}
				}
				if (listUsers.size() == 0) {
					//Если пользователей нет - значит мы уже все обошли
					hasMore = 0;
				}
				if (managerCallback != null) {
					managerCallback.onFinish(listUsers);
				}
			} catch (Exception e) {
				if (managerCallback != null) {
					managerCallback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), responseString));
				}
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * Reads each filter under a key prefixed with the user's login. Location defaults come from
	 * the profile ids. Age range and wanted sex default to the non-empty "meet" block attributes,
	 * otherwise to the user's age through age plus 3 and to 2 for sexId 1 and 1 for any other. For
	 * example, a 25-year-old with no "meet" block gets 25 to 28. Online and near-me default to
	 * true, purpose to 0. An exception, such as a non-numeric "meet" value, leaves the fields
	 * assigned so far and isSearchSettingsUpdated false.
	 */
	public void initSearchPreferences() {
		try {
			isSearchSettingsUpdated = false;
			// Snapshots the current filters for the change check at the end. On the constructor's
			// call these are the field initialisers.
			final int prevSpol = spol, prevStartAge = startAge, prevEndAge = endAge, prevPurpose = purpose;
			final int prevCity = city, prevRegion = region, prevCountry = country;
			final boolean prevShowNearMe = showNearMe, prevOnline = online;
			final SharedPreferences preferences = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);

			// Все что относится к primary location
			country = preferences.getInt(mUser.login + "_countryID", mUser.countryId);
			region = preferences.getInt(mUser.login + "_regionID", mUser.regionId);
			city = preferences.getInt(mUser.login + "_citiID", mUser.cityId);
			String defaultStartAge = (mUser.getBlocksMap().get("meet") != null
					&& mUser.getBlocksMap().get("meet").getAttribut("m_bage") != null
					&& mUser.getBlocksMap().get("meet").getAttribut("m_bage").getValue().length() != 0 ? mUser.getBlocksMap().get(
					"meet").getAttribut("m_bage").getValue()
					: String.valueOf(mUser.age));
			String defaultEndAge = (mUser.getBlocksMap().get("meet") != null
					&& mUser.getBlocksMap().get("meet").getAttribut("m_tage") != null
					&& mUser.getBlocksMap().get("meet").getAttribut("m_tage").getValue().length() != 0 ? mUser.getBlocksMap().get(
					"meet").getAttribut("m_tage").getValue()
					: String.valueOf(mUser.age + 3));
			String defaultSpol = (mUser.getBlocksMap().get("meet") != null
					&& mUser.getBlocksMap().get("meet").getAttribut("m_pol") != null
					&& mUser.getBlocksMap().get("meet").getAttribut("m_pol").getValue().length() != 0 ? mUser.getBlocksMap().get(
					"meet").getAttribut("m_pol").getValue()
					: String.valueOf(mUser.sexId == 1
							? 2
							: 1));

			startAge = preferences.getInt(mUser.login + "_bage", Integer.parseInt(defaultStartAge));
			endAge = preferences.getInt(mUser.login + "_tage", Integer.parseInt(defaultEndAge));
			spol = preferences.getInt(mUser.login + "_searchWho", Integer.parseInt(defaultSpol));
			// A stored value of 3 is turned into 0 before use.
			spol = spol == 3 ? 0 : spol;
			online = preferences.getBoolean(mUser.login + "_searchOnline", true);
			showNearMe = preferences.getBoolean(mUser.login + "_searchNear", true);
			purpose = preferences.getInt(mUser.login + "_searchPurp", 0);
			if (prevStartAge != startAge
					|| prevEndAge != endAge
					|| prevOnline != online
					|| prevShowNearMe != showNearMe
					|| prevCity != city
					|| prevRegion != region
					|| prevCountry != country
					|| prevSpol != spol
					|| prevPurpose != purpose) {
				isSearchSettingsUpdated = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Prefers the names saved in preferences, most specific first: city, then region, then
	 * country. If none is saved, it falls back to the profile's names, but only for a level whose
	 * current filter id equals the profile's id. For example, if the city filter differs from the
	 * profile but the region matches, the profile's region name is used. Returns "" when nothing
	 * applies.
	 */
	public String getSearchLocationName() {
		String locationName = "";
		final SharedPreferences preferences = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);
		String citiName = preferences.getString(mUser.login + "_citiName", "");
		String regionName = preferences.getString(mUser.login + "_regionName", "");
		String countryName = preferences.getString(mUser.login + "_countryName", "");
		if (!citiName.isEmpty()) {
			locationName = citiName;
		} else if (!regionName.isEmpty()) {
			locationName = regionName;
		} else if (!countryName.isEmpty()) {
			locationName = countryName;
		}
		if (locationName.isEmpty()) {
			citiName = mUser.cityName;
			regionName = mUser.regionName;
			countryName = mUser.countryName;
			if (city == mUser.cityId && !citiName.isEmpty()) {
				locationName = citiName;
			} else if (region == mUser.regionId && !regionName.isEmpty()) {
				locationName = regionName;
			} else if (country == mUser.countryId && !countryName.isEmpty()) {
				locationName = countryName;
			}
		}
		return locationName;
	}

	@Override
	public void nextPage(IManagerUsersCallback managerCallback) {
		if (!isNext()) {
			// Once paging has ended, the callback receives null instead of a list.
			managerCallback.onFinish(null);
			return;
		}
		searchUsers(managerCallback);
	}

	@Override
	public boolean isNext() {
		// Stops after MAX_PAGE requests: when page reaches 200, pages 0 through 199 have been
		// sent.
		return hasMore == 1 && page < MAX_PAGE;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public void setCampaign(int campaign) {
		this.campaign = campaign;
	}
}
