/*
 * Models another user and stores it through ActiveAndroid in the other_user table. updateUserData
 * runs the parent's parsing first and, only if that succeeds, fills in likes, message counters,
 * block state, fake markers and the anonymity, favourite and service flags from server JSON.
 * saveUser writes the row with save before calling the parent's saveUser. The other methods derive
 * UI state from these fields: whether chat is allowed, the status icon for the client type, a
 * colored presence line, and an order by unread count.
 */
package ru.zendavex.data.user;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.Date;

import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

@Table(id = "_id", name = "other_user")
public class OtherUser extends AbstractUser implements Comparable<OtherUser> {

    /**
     * The fakeType value set when the server JSON carries a winked key, instead of the fake type
     * number.
     */
    public static final int WINKED_USER_TYPE = -1000;

    /**
     * Values of ownLike and usrLike; isLike and chatIsAllow compare against LIKE_YES.
     */
    public static final int LIKE_UNKNOW = 0;
    public static final int LIKE_YES = 1;
    public static final int LIKE_NO = 2;
    public static final int LIKE_MAYBE = 3;

    @Column(name = "ownLike")
    public int ownLike = 0;
    @Column(name = "usrLike")
    public int usrLike = 0;

    // не изменяемые извне - со стороны сервера
    @Column(name = "lastMessage")
    public String lastMessage = "";
    @Column(name = "lastMessageTime")
    public long lastMessageTime = 0L;
    /**
     * The unread count from newmess, and the sort key used by compareTo.
     */
    public int newmessage = 0;
    @Column(name = "photoNum")
    public int photoNum = 0;
    public String blockMsg = null;
    /**
     * The block code from the server; chatIsAllow treats 0 and 5 as allowing chat.
     */
    public int blockCode = 0;
    @Column(name = "inMessageCount")
    public int inMessageCount = 0;
    @Column(name = "outMessageCount")
    public int outMessageCount = 0;
    @Column(name = "folderID")
    public int folderID = 0;
    @Column(name = "customStringAttribute")
    public String customStringAttribute = null;

    /**
     * Является ли этим объектом фейком
     */
    @Column(name = "isFakeUser")
    public boolean isFakeUser = false;

    /**
     * Тип фейка, для winked - {@link #WINKED_USER_TYPE}
     */
    @Column(name = "fakeType")
    public int fakeType = 0;

    @Column(name = "adSupported")
    public boolean adSupported = false;

    /**
     * Трек
     */
    @Column(name = "track")
    public String track = null;

    @Column(name = "familiar")
    public int familiar = 0;

    public boolean profilePreloaded = false;

    /**
     * Анонимность в чатах
     */
    @Column(name = "isAnonymousUser")
    public boolean isAnonymousUser = false;

    /**
     * Профиль поддержки
     */
    @Column(name = "isService")
    public boolean isService = false;

    /**
     * Чат заблокирован
     */
    @Column(name = "isBlocked")
    public boolean isBlocked;

    /**
     * Профиль удален
     */
    @Column(name = "isDeleted")
    public boolean isDeleted;

    public JSONObject liveStreamData;

    /**
     * Избранный
     */
    @Column(name = "isFavourite")
    public boolean isFavourite;

    /**
     * Юезр онлайн
     */
    @Column(name = "online")
    public boolean online;

    @Column(name = "deleted")
    public int deleted;

    /**
     * Type of last message
     */
    @Column(name = "lastMessageType")
    public int lastMessageType;

    @Override
    public synchronized void saveUser() {
        save();
        super.saveUser();
    }

    @Override
    public LPResponse updateUserData(JSONObject jsObj) {
        // The parent parse runs first; on failure none of the fields below are touched.
        LPResponse response = super.updateUserData(jsObj);

        if (!response.ok) {
            return response;
        }
        // distance defaults to -1 when absent, and deleted defaults to 0.
        distance = jsObj.optLong("distance", -1);
        deleted = jsObj.optInt("deleted", 0);

        // lastvisit приходит только для пользователей не в сети
        online = !jsObj.has("lastvisit");
        // Example: JSON with lastvisit 120 gives online false and sets lastvisit to 120; JSON
        // without that key gives online true and keeps the earlier lastvisit.
        if (!online) {
            lastvisit = jsObj.optLong("lastvisit", 0);
        }

        ownLike = jsObj.optInt("own_like", 0);
        usrLike = jsObj.optInt("usr_like", 0);
        newmessage = jsObj.optInt("newmess", 0);
        photoNum = jsObj.optInt("photo", 0);
        // Message fields change only when the key is present, so a response without it keeps the
        // last known message.
        if (jsObj.has("message")) {
            lastMessage = jsObj.optJSONObject("message").optString("msg");
            lastMessageTime = jsObj.optJSONObject("message").optLong("time", 0L);
            lastMessageType = jsObj.optJSONObject("message").optInt("type", 0);
        }
        inMessageCount = jsObj.optInt("inmess", 0);
        outMessageCount = jsObj.optInt("outmess", 0);
        folderID = jsObj.optInt("fid", 0);
        // block_msg and block_code likewise keep their earlier values when missing.
        if (jsObj.has("block_msg")) {
            blockMsg = jsObj.optString("block_msg", null);
        }
        if (jsObj.has("block_code")) {
            blockCode = jsObj.optInt("block_code", 0);
        }
        // && binds tighter than ||, so this tests whether fake is nonzero or winked is nonzero.
        // Example: fake 3 with no winked key gives isFakeUser true and fakeType 3; winked 1 gives
        // fakeType WINKED_USER_TYPE.
        if (jsObj.has("fake") && jsObj.optInt("fake", 0) != 0 || jsObj.has("winked") && jsObj.optInt("winked", 0) != 0) {
            isFakeUser = true;
            if (jsObj.has("winked")) {
                fakeType = WINKED_USER_TYPE;
            } else {
                fakeType = jsObj.optInt("fake", 0);
            }
        } else {
            isFakeUser = false;
        }
        // Unlike the message and block fields, track and familiar are reset when absent, to null
        // and 0.
        track = jsObj.optString("subs_track", null);
        familiar = jsObj.optInt("familiar", 0);

        // анонимность
        int isAnonymous = jsObj.optInt("anonim", isAnonymousUser ? 1 : 0);
        // The current value is the fallback, so a missing anonim key keeps the flag. Only exactly
        // 1 means anonymous; for example, 2 gives false.
        isAnonymousUser = isAnonymous == 1;

        // избранное
        streamFavorite = jsObj.optInt("favor", streamFavorite ? 1 : 0) == 1;
        // Replaced on every update; it becomes null when translation_desc is absent or not an
        // object.
        liveStreamData = jsObj.optJSONObject("translation_desc");

        // Проверка на профиль поддержки
        isService = jsObj.optInt("service", isService ? 1 : 0) == 1;

        return response;
    }

    /**
     * Пользователь удалён?
     */
    public boolean isDeleted() {
        // Reads the int deleted field, not the boolean isDeleted field; only the value 1 counts as
        // deleted.
        return deleted == 1;
    }

    /**
     * Пользователь лайкнут текущим?
     */
    public boolean isLike() {
        return ownLike == LIKE_YES;
    }

    /**
     * Пользователь в избранном?
     */
    public boolean isFav() {
        return isFavourite;
    }

    /**
     * Пользователь заблокирован в чате?
     */
    public boolean isBlocked() {
        return isBlocked;
    }

    /**
     * Можно ли открыть чат?
     */
    public boolean chatIsAllow() {
        // проверяем ограничение открытия чата
        if (!LPApplication.getInstance().getResources().getBoolean(R.bool.MSG_RESTRICTION_IS_ACTIVE)) {
            // With the restriction flag off, every chat is allowed, whatever the likes or block
            // code.
            return true;
        }

        // если есть пересвет - разрешаем
        return ownLike == LIKE_YES && usrLike == LIKE_YES || blockCode == 0 || blockCode == 5;
    }

    /**
     * currentAppClientId 0, 1 and 2 select the client_web, client_ios and client_android icon
     * sets. white picks the white online icon whatever the online flag. Any other id, and case 0
     * when neither white nor online, keep client_web_offline.
     */
    public int getUserOnlineStatusResId(final boolean white) {
        int imageRes = R.drawable.client_web_offline;
        switch (currentAppClientId) {
            case 0:
                if (white) {
                    imageRes = R.drawable.client_web_online_white;
                } else if (online) {
                    imageRes = R.drawable.client_web_online;
                }
                break;
            case 1:
                if (white) {
                    imageRes = R.drawable.client_ios_online_white;
                } else {
                    imageRes = online ? R.drawable.client_ios_online : R.drawable.client_ios_offline;
                }
                break;
            case 2:
                if (white) {
                    imageRes = R.drawable.client_android_online_white;
                } else {
                    imageRes = online ? R.drawable.client_android_online : R.drawable.client_android_offline;
                }
                break;
        }

        return imageRes;
    }

    public static Spanned getPresenceText(OtherUser user) {
        Context context = LPApplication.getInstance();
        Resources resources = context.getResources();

        // Deleted takes priority over online when choosing the status text.
        SpannedString statusText = new SpannedString(resources.getString(
                user.isDeleted() ? R.string.str_otheruser_deleted :
                        user.online ? R.string.str_otheruser_online : R.string.str_empty_string));

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // There are three outcomes. A deleted user gets the status text in divider gray, an online
        // user gets it in green, and an offline user returns early with the last visit date and
        // time.
        if (!user.online || user.isDeleted()) {
            if (user.isDeleted()) {
                builder.append(statusText.toString());
                builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.divider_gray)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                java.text.DateFormat formatDate = DateFormat.getDateFormat(context);
                java.text.DateFormat formatTime = DateFormat.getTimeFormat(context);
                // lastvisit is in seconds, so it is multiplied by 1000 to get the milliseconds
                // Date expects.
                Date dt = new Date(user.lastvisit * 1000L);
                String ds = formatDate.format(dt);
                String ts = formatTime.format(dt);

                // sexId 1 selects str_he_was and any other value str_she_was; the template takes
                // the date first and then the time. The joined text is parsed as HTML, so markup
                // in these strings takes effect.
                String date = String.format(resources.getString(user.sexId == 1 ? R.string.str_he_was : R.string.str_she_was), ds, ts);
                return new SpannedString(Html.fromHtml(statusText + " " + date));
            }
        } else {
            builder.append(statusText.toString());
            builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.green)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    @Override
    public int compareTo(OtherUser another) {
        // Sorts ascending by newmessage, so users with fewer unread messages come first.
        return newmessage - another.newmessage;
    }
}
