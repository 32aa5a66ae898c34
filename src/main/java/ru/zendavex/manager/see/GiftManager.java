/*
 * Loads the gifts received by one login, 50 per request, tracking an offset into the list. Each
 * gift entry becomes a UserGift, looked up by id in the application's gift map, with the sending
 * user parsed when the entry has one. nextPage keeps loading while the server reports more, the
 * last batch was not empty and the offset is below 5000. Any error sets hasMore to 0, so paging
 * then stops and nextPage hands the callback null.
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
import ru.zendavex.data.gift.UserGift;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class GiftManager implements ILoadingManager {
	private static final String TAG = GiftManager.class.getSimpleName();
	/**
	 * Advances by the number of gifts kept, not by the number of entries returned. For example, 50
	 * entries with 2 dropped move the offset by 48.
	 */
	public int offset = 0;
	private String login;
	private int hasMore = 1;
	private static final int MAX_OFFSET = 5000;
	private static final int LIMIT_GIFT = 50;

	public GiftManager(String login) {
		this.login = login;
		offset = 0;
	}

	public void loadGifts(final IManagerUsersCallback mIManagerUsersCallback) {
		LPResponse response;
		try {
			response = LPApplication.getInstance().getAccountService().getUserGiftList(login, offset, LIMIT_GIFT);
			JSONObject json = new JSONObject(response.strServerResponse);
			int errorNumber = json.optInt("errno");
			// Gifts without a user keep the result of the last parsed user
			LPResponse mLPResponse = response;

			if (errorNumber != 0) {
				hasMore = 0;
				mIManagerUsersCallback.onException(new LPResponse(errorNumber, response.strErr, response.strServerResponse));
				return;
			}
			JSONArray jsonListGift = json.optJSONArray("gifts");

			if (jsonListGift == null) {
				hasMore = 0;
				mIManagerUsersCallback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
				return;
			}
			// The server's "more" flag is stored before parsing; an empty batch overrides it
			// below.
			hasMore = json.optInt("more");
			List<UserGift> listUserGift = new ArrayList<UserGift>();
			int count = jsonListGift.length();
			for (int i = 0; i < count; i++) {
				JSONObject jsonGift = jsonListGift.getJSONObject(i);
				OtherUser dataUser = null;
				if (jsonGift.has("user")) {
					JSONObject jsonUser = jsonGift.getJSONObject("user");
					dataUser = new OtherUser();
					mLPResponse = dataUser.updateUserData(jsonUser);
				}
				if (mLPResponse.ok) {
					int giftId = jsonGift.optInt("id_gift", -1);
					// A missing date falls back to the current time in seconds.
					long dateGift = jsonGift.optLong("date", System.currentTimeMillis() / 1000L);
					String textGift = jsonGift.optString("text", "");
					boolean isPrivateGift = jsonGift.optInt("private", 0) != 0;
					// Entries without a non-negative "id_gift" are dropped.
					if (giftId >= 0) {
						listUserGift.add(new UserGift(LPApplication.giftMap.get(Integer.valueOf(giftId)), dataUser, dateGift, textGift, isPrivateGift));
					}
				} else {
					Log.e(TAG, "GiftManager parse user error: " + mLPResponse.strErr);
				}
			}
			if (listUserGift.size() == 0) {
				//Если открыток нет - значит мы уже все обошли
				hasMore = 0;
			}
			offset += listUserGift.size();
			mIManagerUsersCallback.onFinish(listUserGift);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			mIManagerUsersCallback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
			hasMore = 0;
		}
	}

	@Override
	public boolean isNext() {
		return hasMore == 1 && offset < MAX_OFFSET;
	}

	@Override
	public void nextPage(IManagerUsersCallback mIManagerUsersCallback) {
		if (!isNext()) {
			mIManagerUsersCallback.onFinish(null);
			return;
		}
		loadGifts(mIManagerUsersCallback);
	}

}
