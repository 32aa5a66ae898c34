/*
 * Loads a single page of users from the account service and turns each JSON entry into an
 * OtherUser, taking its score from "dom2_score". It passes the users that parsed and are not
 * deleted to the callback, and reports a server or parse failure through onException. There is no
 * paging: isNext returns false and nextPage does nothing.
 */
package ru.zendavex.manager.dom2promo;

import android.content.Context;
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

public class Dom2promoManager implements ILoadingManager {
	private final static String TAG = "Dom2promoManager";
	public Dom2promoManager() {
		
	}
	
	/**
	 * The service call returns its LPResponse directly, so the request runs on the thread that
	 * calls this method.
	 */
	public void loadUsers(Context context, IManagerUsersCallback callback) {
		try {
			LPResponse response = LPApplication.getInstance().getAccountService().loadDom2promo();
			JSONObject obj = new JSONObject(response.strServerResponse);
			// A missing errno counts as 0 (success). A non-zero value is passed on with the
			// service's own error text.
			int errno = obj.optInt("errno", 0);
			if ( errno != 0){
				callback.onException(new LPResponse(errno, response.strErr, response.strServerResponse));
				return;
			}
			
			JSONArray users = obj.optJSONArray("data");
			// A reply without a "data" array is reported with errno -1 and the generic network
			// error string.
			if ( users == null ){
				callback.onException(new LPResponse(-1, context.getString(R.string.err_internet_failed), response.strServerResponse));
				return;
			}
			
			List<OtherUser> usersList = new ArrayList<OtherUser>();
			int length = users.length();
			for ( int i = 0; i < length; i++ ){
				OtherUser user = new OtherUser(); 
				JSONObject userObj = users.getJSONObject(i);
				response = user.updateUserData(userObj);
				
				// The score is copied before the parse result is checked. A user that fails to
				// parse is logged and skipped, and the rest of the list still loads.
				if ( userObj.has("dom2_score") )
					user.customStringAttribute = userObj.getString("dom2_score");
				
				if ( response.ok ){
					if ( ! user.isDeleted() )
						usersList.add(user);
				} else {
					Log.e(TAG, "Dom2promoManager parse user error: " + response.strErr );
				}
			}
			
			callback.onFinish(usersList);
				
		} catch (Exception e) {
			// JSON errors such as a malformed body or a non-object array entry end here with errno
			// -1 and no server text.
			Log.e(TAG, "",  e);
			callback.onException(new LPResponse(-1, context.getString(R.string.err_internet_failed), null));
		}
	}

	@Override
	public boolean isNext() {
		return false;
	}

	@Override
	public void nextPage(IManagerUsersCallback callback) {
		
	}
	
}
