/*
 * Loads one of three geo chat lists (already registered, near, popular) from the account service.
 * Each returned chat is merged into its local ActiveAndroid GeoChat row, matched by chat_id, and
 * saved. The callback receives a list filtered by this manager's type. The popular list is
 * requested from the server as the near list and differs only in the local status filter. Every
 * path sets hasMore to 0 and isNext returns false, so only one page is ever loaded and nextPage
 * just finishes with null.
 */
package ru.zendavex.manager.geochat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class GeoChatListManager implements ILoadingManager {
    private final static String TAG = "GeoChatListManager";

    public static final int GEO_CHAT_TYPE_USER_ALREADY_REGISTERED = 1;
    public static final int GEO_CHAT_TYPE_NEAR_LIST = 2;
    public static final int GEO_CHAT_TYPE_POPULAR_LIST = 3;


    private int hasMore = 1;
    public int offset;
    /**
     * Starts true so that chat creation stays allowed until a response actually sends may_create
     * other than 1.
     */
    private boolean isAllowToCreateChat = true;

    private int geoChatManagerType;

    public GeoChatListManager(int geoChatManagerType) {
        super();
        this.geoChatManagerType = geoChatManagerType;
    }

    public void loadChatList(IManagerUsersCallback callback) {

        try {
            // Popular uses the near-list request; the two types are told apart only by the
            // filtering below.
            LPResponse response = LPApplication.getInstance().getAccountService()
                    .loadGeoChatList(geoChatManagerType == GEO_CHAT_TYPE_POPULAR_LIST ?
                                    GeoChatListManager.GEO_CHAT_TYPE_NEAR_LIST :
                                    geoChatManagerType
                    );

            JSONObject obj = new JSONObject(response.strServerResponse);
            int errno = obj.optInt("errno");

            JSONArray users = obj.optJSONArray("chats");
            // A missing errno counts as 0. A server error or a missing "chats" array is reported
            // with the server's "error" text, or with the generic network message when there is
            // none.
            if (errno != 0 || users == null) {
                hasMore = 0;
                final String err = obj.optString("error", LPApplication.getInstance().getString(R.string.err_internet_failed));
                callback.onException(new LPResponse(errno, err, response.strServerResponse));
                return;
            }

            hasMore = 0;

            List<GeoChat> usersList = new ArrayList<>();

            int length = users.length();
            for (int i = 0; i < length; i++) {

                // A missing chat_id looks up id 0. When no stored row matches, a new GeoChat is
                // filled in and saved instead.
                GeoChat sourceGeoChat = new Select().from(GeoChat.class).where("chat_id = ?", users.getJSONObject(i).optLong("chat_id", 0)).executeSingle();
                if (sourceGeoChat == null) {
                    sourceGeoChat = new GeoChat();
                }

                // save current chat status
                int savedChatStatus = sourceGeoChat.status;

                if (this.geoChatManagerType == GeoChatListManager.GEO_CHAT_TYPE_NEAR_LIST) {
                    // need to save avatarUrl
                    String savedAvatarUrl = new String(sourceGeoChat.avaurl);
                    sourceGeoChat.initGeoChat(users.getJSONObject(i));
                    sourceGeoChat.avaurl = savedAvatarUrl;
                } else {
                    sourceGeoChat.initGeoChat(users.getJSONObject(i));
                }

                // keep the locally stored chat status
                if (this.geoChatManagerType == GeoChatListManager.GEO_CHAT_TYPE_USER_ALREADY_REGISTERED) {
                    // For the registered list, the locally stored status wins over whatever
                    // initGeoChat set from the server.
                    sourceGeoChat.status = savedChatStatus;
                }
                sourceGeoChat.save();

                // The registered list keeps every chat. Near and popular keep only some statuses.
                if (this.geoChatManagerType != GeoChatListManager.GEO_CHAT_TYPE_NEAR_LIST && this.geoChatManagerType != GEO_CHAT_TYPE_POPULAR_LIST) {
                    usersList.add(sourceGeoChat);
                } else {
                    if (this.geoChatManagerType == GEO_CHAT_TYPE_POPULAR_LIST) {
                        // Popular keeps any status except 1 and 3. For example, status 2 is kept
                        // here, status 3 is not.
                        if (sourceGeoChat.status != 1 &&
                                sourceGeoChat.status != 3) {
                            usersList.add(sourceGeoChat);
                        }
                    } else if (sourceGeoChat.status == 1 ||
                            sourceGeoChat.status == 2 ||
                            sourceGeoChat.status == 3 ||
                            sourceGeoChat.status == 3 ||
                            sourceGeoChat.status == 7) {

                        // The near list keeps only statuses 1, 2, 3 and 7, so a status-2 chat
                        // shows in both near and popular.
                        usersList.add(sourceGeoChat);

                    }

                }
            }

            // When may_create is absent, the previous value is kept; only the value 1 allows
            // creation.
            isAllowToCreateChat = obj.optInt("may_create", isAllowToCreateChat ? 1 : 0) == 1;

            callback.onFinish(usersList);

        } catch (Exception e) {
            Log.e(TAG, "", e);
            hasMore = 0;
            // Exceptions, such as JSON errors, are reported with errno -1 and the "no messages"
            // string, not the server text.
            callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.str_messages_no), null));
        }
    }

    @Override
    public boolean isNext() {
        return false;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            loadChatList(callback);
        }
    }

    public boolean isAllowToCreateChat() {
        return isAllowToCreateChat;
    }

    public int getGeoChatManagerType() {
        return geoChatManagerType;
    }

}
