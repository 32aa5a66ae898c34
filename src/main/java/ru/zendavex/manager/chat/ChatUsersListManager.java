/*
 * Pages through the account's contacts of one type (all, online, new message or favorites) from
 * the account service, ten per request. loadUsers parses the JSON into OtherUser objects, advances
 * offset by the number received and passes the list to the callback; errors go to onException.
 * hasMore and offset hold the shared paging state. isNext reads them, and nextPage either loads
 * the next page or reports the end with onFinish(null).
 */
package ru.zendavex.manager.chat;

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

public class ChatUsersListManager implements ILoadingManager {
    private static final String TAG = "ChatUsersListManager";

    private static final int MAX_CONTACTS = 300;

    public static final int LIMIT_CONTACTS = 10;
    public static final int TYPE_ALL = 0;
    public static final int TYPE_ONLINE = 1;
    public static final int TYPE_NEW_MESSAGE = 2;
    public static final int TYPE_FAVORITES = 3;

    /**
     * Stays 1 while the server reports more contacts. Any failure, an empty page or a has_more
     * other than 1 stops paging.
     */
    private int hasMore = 1;

    public int offset;
    private int chatUsersManagerType;

    public ChatUsersListManager(int chatUsersManagerType) {
        this.chatUsersManagerType = chatUsersManagerType;
    }

    public void loadUsers(IManagerUsersCallback callBack) {
        try {
            LPResponse response =
                    LPApplication.getInstance()
                            .getAccountService()
                            .loadContacts(chatUsersManagerType, offset, LIMIT_CONTACTS);
            JSONObject jsonData = new JSONObject(response.strServerResponse);
            int errno = jsonData.optInt("errno");

            JSONArray nodeUsers = jsonData.optJSONArray("user");

            if (errno == 0 && nodeUsers != null) {
                hasMore = jsonData.optInt("has_more");

                List<OtherUser> listUsers = new ArrayList<OtherUser>();
                OtherUser anyUser;
                int len = nodeUsers.length();

                for (int i = 0; i < len; i++) {
                    anyUser = new OtherUser();
                    anyUser.updateUserData(nodeUsers.getJSONObject(i));
                    listUsers.add(anyUser);

                    // Only anonymous and service users are saved locally; other users are returned
                    // without being stored.
                    if (anyUser.isAnonymousUser || anyUser.isService) {
                        anyUser.saveUser();
                    }
                }

                // An empty page ends paging even if the server said has_more.
                if (listUsers.size() == 0) {
                    hasMore = 0;
                }

                // For example, after two full pages offset is 20, which becomes the start of the
                // next request.
                offset += listUsers.size();

                callBack.onFinish(listUsers);
            } else {
                hasMore = 0;

                String str =
                        jsonData.optString(
                                "error",
                                LPApplication.getInstance()
                                        .getString(R.string.err_internet_failed));
                callBack.onException(new LPResponse(errno, str, response.strServerResponse));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            hasMore = 0;
            callBack.onException(
                    new LPResponse(
                            -1,
                            LPApplication.getInstance()
                                    .getString(R.string.str_messages_no),
                            null));
        }
    }

    @Override
    public boolean isNext() {
        // The bound is checked before loading, so an offset of 300 still allows one more page (up
        // to 310), after which paging stops.
        return (hasMore == 1 && (offset <= MAX_CONTACTS));
    }

    @Override
    public void nextPage(IManagerUsersCallback callBack) {
        if (isNext()) {
            loadUsers(callBack);
        } else {
            callBack.onFinish(null);
        }
    }
}
