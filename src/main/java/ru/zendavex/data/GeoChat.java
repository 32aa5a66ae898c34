/*
 * Holds one geo chat as a row of the geo_chat table, keyed uniquely by chat_id, and fills itself
 * from a server JSON object. initGeoChat reads the raw keys, applies defaults and derives isOwn,
 * isBanned and the cover URL. The generated filler then stores and restores these fields by column
 * name. getChatColor turns the 1-based color_id into a color from a fixed table.
 */
package ru.zendavex.data;

import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

@Table(name = "geo_chat", id = "_id")
public class GeoChat extends Model {

    public static final int GEO_CHAT_STATUS_ORIG_TRIVIAL = 1;
    public static final int GEO_CHAT_STATUS_ORIG_NOTIFY = 2;
    public static final int GEO_CHAT_STATUS_ORIG_FLOAT = 3;
    public static final int GEO_CHAT_STATUS_ORIG_SIMILAR = 4;
    public static final int GEO_CHAT_STATUS_ORIG_POPULAR = 5;
    public static final int GEO_CHAT_STATUS_ORIG_SUGGESTED = 6;
    public static final int GEO_CHAT_STATUS_ORIG_UP = 7;

    public static final int[] chatColors = {-50384, -27392, -407808, -11740828, -13325604, -10987818, -53931, -7434605};

    @Column(name = "title")
    public String title = "";

    /**
     * Inserting a row whose chat_id already exists replaces the stored row instead of failing.
     */
    @Column(name = "chat_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public long chat_id = 0;

    @Column(name = "msgtotal")
    public int msgtotal = 0;

    @Column(name = "participants")
    public int participants = 0;

    @Column(name = "unread")
    public int unread = 0;

    @Column(name = "color_id")
    public int color_id = 0;

    @Column(name = "coverUrl")
    public String coverUrl = null;

    @Column(name = "coverId")
    public int coverId = -1;

    @Column(name = "lastdate")
    public long lastdate = 0;

    @Column(name = "distance")
    public int distance;

    @Column(name = "user_id")
    public long user_id = -1;

    @Column(name = "subscr")
    public boolean subscr;

    @Column(name = "ban")
    public int ban;

    @Column(name = "owner_id")
    public long owner_id = 0;

    @Column(name = "isOwn")
    public boolean isOwn = false;

    @Column(name = "isModerator")
    public boolean canModerate = false;

    @Column(name = "isBanned")
    public boolean isBanned = false;

    @Column(name = "topIsReached")
    public boolean topIsReached = false;

    @Column(name = "avaurl")
    public String avaurl = "";

    @Column(name = "status")
    public int status = 1; // GEO_CHAT_STATUS_ORIG_TRIVIAL

    @Column(name = "canPstPictures")
    public boolean canPostPictures = true;

    @Column(name = "avaOnModeration")
    public boolean avaOnModeration = false;

    public void initGeoChat(JSONObject jobj) {
        // Html.fromHtml decodes markup and entities, and any &quot; still left is turned into a
        // double quote; a missing title becomes --.
        title = Html.fromHtml(jobj.optString("title", "--")).toString().replace("&quot;", "\"");
        chat_id = jobj.optLong("chat_id", 0);
        msgtotal = jobj.optInt("msgtotal", 0);
        // Unlike the other counts, a missing participants key keeps the current value instead of
        // resetting it to 0.
        participants = jobj.optInt("participants", participants);
        unread = jobj.optInt("unread", 0);
        color_id = jobj.optInt("color_id", 1);
        coverUrl = jobj.optString("cover_url", null);
        coverId = jobj.optInt("background_id", -1);
        lastdate = jobj.optLong("lastdate", System.currentTimeMillis());
        distance = jobj.optInt("dist", 0);
        user_id = jobj.optInt("user_id", -1);
        // subscr and avaOnModeration treat any non-zero value as true, while canModerate and
        // canPostPictures need exactly 1. A missing can_pic_post therefore gives false, even
        // though the field defaults to true.
        subscr = jobj.optInt("subscr", 0) == 0 ? false : true;
        ban = jobj.optInt("ban", 0);
        owner_id = jobj.optLong("owner_id", 0);
        canModerate = jobj.optInt("is_moder", 0) == 1 ? true : false;
        canPostPictures = jobj.optInt("can_pic_post", 0) == 1 ? true : false;
        avaurl = jobj.optString("avaurl", "");
        avaOnModeration = jobj.optInt("avaurl_moder", 0) == 0 ? false : true;
        // When both ids are missing, owner_id 0 and user_id -1 differ, so isOwn is false.
        isOwn = (owner_id == user_id);
        isBanned = (ban == 1);
        // An empty or missing cover_url is stored as null; otherwise it is passed through
        // LPApplication.replaceFromEnd with @ and b_.
        coverUrl = (coverUrl == null || coverUrl.isEmpty()) ? null : LPApplication.replaceFromEnd(coverUrl, "@", "b_");
        status = jobj.optInt("origin", GEO_CHAT_STATUS_ORIG_TRIVIAL);
    }

    public int getChatColor() {
        // color_id counts from 1: for example, 3 gives chatColors[2], while 0, negatives or values
        // above 8 fall back to chatColors[0].
        return (color_id > 0 && color_id - 1 < chatColors.length) ? chatColors[color_id - 1] : chatColors[0];
    }

}
