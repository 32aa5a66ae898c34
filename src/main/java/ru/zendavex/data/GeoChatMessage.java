/*
 * Represents one geo-chat message stored in the geo_chat_message table and builds it from server
 * JSON. Either init method copies the scalar fields, links the message to its GeoChat and calls
 * getAttach. getAttach keeps the raw attach array in attachData and parses it into attachList
 * through initAttach. attachList and streamerName have no column, so after a row is loaded,
 * initORM must be called to rebuild attachList from attachData. Static helpers map a numeric id to
 * an entry of messageColors and to an icon number, and two predicates compare user_id with the
 * parent chat's user and owner.
 */
package ru.zendavex.data;

import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.AnimAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;

@Table(name = "geo_chat_message", id = "_id")
public class GeoChatMessage extends Model {

    private static final int chatAuthorColor = -13995849;
    /**
     * There are twenty entries. getIconColor moves to the next one after every TOTAL_ICON_COUNT
     * ids and wraps around at the end of the array.
     */
    private static final int[] messageColors = new int[] {
        -48716,
        -35978,
        -27392,
        -407808,
        -6596170,
        -826759,
        -2931170,
        -32720,
        -8962626,
        -16761743,
        -12747318,
        -10777931,
        -12732954,
        -8671532,
        -16738962,
        -11889565,
        -15024996,
        -9715637,
        -13350562,
        -7964555
    };

    /**
     * getIconResourceId cycles ids through this many icon numbers, 1 through 90.
     */
    private static final int TOTAL_ICON_COUNT = 90;

    public static final int MESSAGE_TYPE_IN = 0;
    public static final int MESSAGE_TYPE_OUT = 1;

    /**
     * muid, type and parentGeoChat form the unique group geoChat_muid. Saving a row whose triple
     * already exists replaces the stored row instead of failing.
     */
    @Column(name = "muid", uniqueGroups = {"geoChat_muid"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public long muid = -1;

    @Column(name = "type", uniqueGroups = {"geoChat_muid"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public int type;
    
    @Column(name = "user_id_to")
    public long user_id_to = -1;

    @Column(name = "msg")
    public String msg = "";

    @Column(name = "user_id")
    public long user_id = -1;
    
    @Column(name = "isModerator")
    public boolean isModerator = false;

    @Column(name = "timestamp")
    public long timestamp;

    @Column(name = "blamed")
    public boolean blamed = false;

    @Column(name = "avaurl")
    public String avaurl = "";

    @Column(name = "sent")
    public boolean sent;
    
    @Column(name = "sendInProgress")
    public boolean sendInProgress;

    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;
    
    @Column(name = "attachData")
    public String attachData;
    
    @Column(name = "isPhotoComplained")
    public boolean isPhotoComplained = false;
    
    @Column(name = "adEnabled")
    public boolean adEnabled = false;
    
    @Column(name = "userSubscribed")
    public boolean userSubscribed = false;
    
    /**
     * This list has no column, so it is empty after a row is loaded until initORM parses
     * attachData. The copy-on-write list lets readers iterate while initAttach clears and refills
     * it.
     */
    public CopyOnWriteArrayList<AbstractAttach> attachList = new CopyOnWriteArrayList<AbstractAttach>();

    /**
     * Deleting the parent GeoChat deletes its messages through the CASCADE foreign key. The column
     * is indexed and is also part of geoChat_muid.
     */
    @Column(name = "parentGeoChat", index = true, uniqueGroups = {"geoChat_muid"},
            onUniqueConflicts = {Column.ConflictAction.REPLACE}, onDelete = Column.ForeignKeyAction.CASCADE)
    public GeoChat parentGeoChat;

    /**
     * Not persisted. It is set from the JSON name field and read by initAttach to fill the
     * animation message text, so it is only available on an instance built by an init method.
     */
    private String streamerName;

    public GeoChatMessage() {
        super();
    }

    /**
     * Parses a full message object. Missing keys fall back to the defaults given, for example -1
     * for ids and 0 for time. The result is always a fresh default LPResponse with errno 0 and ok
     * true.
     */
    public LPResponse initMessage(JSONObject jsonObject, GeoChat parentGeoChat) throws JSONException {

        LPResponse lpResponse = new LPResponse();

        this.muid = jsonObject.optLong("muid", -1);
        this.user_id = jsonObject.optLong("user_id", -1);
        this.user_id_to = jsonObject.optLong("user_id_to", -1);
        this.msg = jsonObject.optString("msg", "");
        this.timestamp = jsonObject.optLong("time", 0);
        this.blamed = jsonObject.optInt("blamed", 0) != 0;
        this.parentGeoChat = parentGeoChat;

        this.avaurl = jsonObject.optString("avaurl", "");
        // A foto key, when present, overrides avaurl. Without it, the avaurl value read on the
        // previous line is kept.
        this.avaurl = jsonObject.optString("foto", this.avaurl);

        this.adEnabled = jsonObject.optInt("adv", 0) != 0;

        // дважды декодируем html entities
        this.msg = Html.fromHtml(this.msg).toString();
        // The two passes turn a doubly escaped entity into its character. For example, &amp;lt;
        // first becomes &lt; and then <.
        this.msg = Html.fromHtml(this.msg).toString();

        // Only the exact value 1 marks a moderator, whereas blamed, adv and subscr treat any
        // nonzero value as true.
        this.isModerator = jsonObject.optInt("is_moder", 0) == 1;

        this.userSubscribed = jsonObject.optInt("subscr", 0) != 0;

        // A null fallback leaves streamerName null when the key is absent, which turns off the
        // name substitution in initAttach.
        this.streamerName = jsonObject.optString("name", null);

        getAttach(jsonObject);

        return lpResponse;
    }

    /**
     * Long-poll variant. The text is HTML-decoded once instead of twice, avaurl keeps its current
     * value when the key is missing, and no foto key is read.
     */
    public LPResponse initLongPolGeoChatMessage(JSONObject jsonObject, GeoChat parentGeoChat) throws JSONException {

        LPResponse lpResponse = new LPResponse();

        this.muid = jsonObject.optLong("muid", -1);
        this.user_id = jsonObject.optLong("user_id", -1);
        this.user_id_to = jsonObject.optLong("user_id_to", -1);
        this.msg = jsonObject.optString("msg", "");
        this.msg = Html.fromHtml(this.msg).toString();
        this.timestamp = jsonObject.optLong("time", 0);
        this.blamed = jsonObject.optInt("blamed", 0) != 0;
        this.parentGeoChat = parentGeoChat;

        this.avaurl = jsonObject.optString("avaurl", this.avaurl);

        this.adEnabled = jsonObject.optInt("adv", 0) != 0;

        this.isModerator = jsonObject.optInt("is_moder", 0) == 1;

        this.userSubscribed = jsonObject.optInt("subscr", 0) != 0;

        this.streamerName = jsonObject.optString("name", null);

        getAttach(jsonObject);

        return lpResponse;
    }

    /**
     * Only a present, non-empty attach array updates attachData and attachList. Otherwise both
     * keep their previous contents.
     */
    private void getAttach(JSONObject jsonObject) {
        JSONArray jsAttach = jsonObject.optJSONArray("attach");
        if(null != jsAttach && jsAttach.length() > 0) {
            this.attachData = jsAttach.toString();
            initAttach(jsAttach);
        }
    }

    /**
     * Call this after loading from the database to rebuild attachList from the stored JSON text. A
     * parse failure is printed and leaves attachList unchanged.
     */
    public void initORM() {
        // загрузка вложений
        if(null != this.attachData && this.attachData.length() > 0) {
            try {
                initAttach(new JSONArray(this.attachData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces attachList with the attachments parsed from the array. Entries are skipped if they
     * are not objects, have an unhandled type code or lack required data.
     */
    public void initAttach(JSONArray jsAttach) {
        this.attachList.clear();
        if(null != jsAttach && jsAttach.length() > 0) {
            for(int i = 0; i < jsAttach.length(); i++) {
                JSONObject obAttach = jsAttach.optJSONObject(i);
                if(null != obAttach) {

                    // разбираем вложения
                    AbstractAttach lastAttach = null;
                    String type = obAttach.optString("type");

                    // Type code 1 needs a non-negative id_gift, so the default -1 drops the entry.
                    if(AbstractAttach.detectAttachType(type) == 1) {
                        int idGift = obAttach.optInt("id_gift", -1);
                        String textString = obAttach.optString("text");
                        if(idGift >= 0) {
                            GiftAttach giftAttach = new GiftAttach(idGift, textString);
                            lastAttach = giftAttach;
                        }
                    } else if(AbstractAttach.detectAttachType(type) == 2) {
                        // Type code 2 needs a non-empty url. If photoId is present it must be
                        // positive, otherwise imageAttach stays null and nothing is added. Without
                        // photoId, the url alone is used.
                        String urlString = obAttach.optString("url", "");
                        if(urlString.length() > 0) {
                            ImageAttach imageAttach = null;
                            if (obAttach.has("photoId")) {
                                int idImage = obAttach.optInt("photoId", 0);
                                if (idImage > 0) {
                                    imageAttach = new ImageAttach(urlString, idImage);
                                }
                            } else {
                                imageAttach = new ImageAttach(urlString);
                            }
                            lastAttach = imageAttach;
                        }
                    } else if(AbstractAttach.detectAttachType(type) == 3) {
                        // Type codes 3 and 5 only require the id key. A value optInt cannot read
                        // as an int becomes 0.
                        if (obAttach.has("id")) {
                            int idSticker = obAttach.optInt("id", 0);

                            StickerAttach stickerAttach = new StickerAttach(idSticker);

                            lastAttach = stickerAttach;
                        }
                    } else if(AbstractAttach.detectAttachType(type) == 5) {
                        if (obAttach.has("id")) {
                            int idAnim = obAttach.optInt("id", 0);

                            AnimAttach animAttach = new AnimAttach(idAnim);

                            // подставляем имя
                            if (null != streamerName && !streamerName.isEmpty()) {
                                // Replaces the message text with the formatted stream-gift string
                                // that includes streamerName. With a null or empty name, msg stays
                                // as parsed.
                                this.msg = LPApplication.getInstance()
                                                .getString(R.string.str_video_stream_gift_message_stub,
                                                        streamerName);
                            }

                            lastAttach = animAttach;
                        }
                    }
                    if(lastAttach != null) {
                        attachList.add(lastAttach);
                    }
                }
            }
        }
    }

    /**
     * Id 1 gets chatAuthorColor, and other ids move through messageColors in blocks of 90. For
     * example, ids 2 to 90 map to entry 0, id 91 maps to entry 1, and id 1801 wraps back to entry
     * 0 because (1800 / 90) % 20 is 0.
     */
    public static int getIconColor(final long idMessage) {
        if(1 == idMessage)
            return chatAuthorColor;

        return messageColors[((int)idMessage - 1) / TOTAL_ICON_COUNT % messageColors.length];
    }

    /**
     * Returns 0 for id 1, and otherwise a number from 1 to 90 for positive ids: id 2 gives 2, id
     * 90 gives 90, and id 91 gives 1.
     */
    public static int getIconResourceId(final long idMessage) {
        if(1 == idMessage)
            return 0;

        return ((int)idMessage - 1) % TOTAL_ICON_COUNT + 1;
    }

    /**
     * Without a parent chat neither predicate can match, so both return false.
     */
    public boolean isMyMessage() {
        if(null != this.parentGeoChat) {
            return this.parentGeoChat.user_id == this.user_id;
        }
        return false;
    }

    public boolean isOwnerMessage() {
        if(null != this.parentGeoChat) {
            return this.parentGeoChat.owner_id == this.user_id;
        }
        return false;
    }
}
