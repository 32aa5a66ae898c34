/*
 * Pages through a user list from the sympathy endpoint for one list type, one page per call, and
 * passes the parsed users that are not deleted to the callback. curPage advances only after a page
 * parses successfully. Any error sets hasMore to 0, so isNext turns false and nextPage then hands
 * the callback null.
 */
package ru.zendavex.manager.see;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class SeeManager implements ILoadingManager {
	private static final String TAG = SeeManager.class.getSimpleName();
	/**
	 * Passed unchanged to loadSympathy as the list type for every page.
	 */
	public static final int TYPE_DAY = 1, TYPE_WEEK = 2, TYPE_MONTH = 3, TYPE_OWN = 4, TYPE_OTHER_USER = 5, TYPE_MUTUAL = 6;
	public int curPage = 0;
	public int type;
	private int hasMore = 1;
	private static final int MAX_PAGE = 200;

	public SeeManager(int type) {
		this.type = type;
		curPage = 0;
	}

	public void loadUsers(final IManagerUsersCallback mIManagerUsersCallback) {
		LPResponse response;
		try {
			response = LPApplication.getInstance().getAccountService().loadSympathy(type, curPage);
			JSONObject json = new JSONObject(response.strServerResponse);
			int errorNumber = json.optInt("errno");
			if (errorNumber != 0) {
				hasMore = 0;
				mIManagerUsersCallback.onException(new LPResponse(errorNumber, response.strErr, response.strServerResponse));
				return;
			}
			JSONArray jsonUsers = json.optJSONArray("data");
			if (jsonUsers == null) {
				hasMore = 0;
				mIManagerUsersCallback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
				return;
			}
			// The server's "more" flag is stored before parsing; a page that yields no users
			// overrides it below.
			hasMore = json.optInt("more");
			List<OtherUser> listUsers = new ArrayList<OtherUser>();
			final int count = jsonUsers.length();
			for (int i = 0; i < count; i++) {
				JSONObject jsonUser = jsonUsers.getJSONObject(i);
				final OtherUser dataUser = new OtherUser();
				LPResponse mLPResponse = dataUser.updateUserData(jsonUser);
				if (mLPResponse.ok) {
					if (!dataUser.isDeleted()) {
						listUsers.add(dataUser);
					}
				} else {
					Log.e(TAG, "SeeManager parse user error: " + mLPResponse.strErr);
				}
			}
			if (listUsers.size() == 0) {
				//Если пользователей нет - значит мы уже все обошли
				hasMore = 0;
			}
			// Only a successfully parsed page moves the counter, including one whose users were
			// all filtered out.
			curPage++;
			mIManagerUsersCallback.onFinish(listUsers);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			mIManagerUsersCallback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
			hasMore = 0;
		}
	}

	@Override
	public boolean isNext() {
		// Stops after MAX_PAGE successful pages or once the server reports no more.
		return hasMore == 1 && curPage < MAX_PAGE;
	}

	@Override
	public void nextPage(IManagerUsersCallback mIManagerUsersCallback) {
		if (!isNext()) {
			mIManagerUsersCallback.onFinish(null);
			return;
		}
		loadUsers(mIManagerUsersCallback);
	}

}
