/*
 * Copies a User's persisted fields between SQLite and the entity for the ActiveAndroid ORM, one
 * method per direction. loadFromCursor reads a query row into the object, fillContentValues builds
 * a ContentValues map for insert or update, and bindStatement binds the same fields to a prepared
 * statement. Each method first hands the entity to superModelFiller when one is set, so the parent
 * model's columns are handled before User's own. All three use the same column names, taken from
 * the @Column annotations, and keep booleans as the integers 0 or 1.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Tied to User only by the cast in each method, so passing any other Model throws
 * ClassCastException.
 */
public class User$$ActiveAndroidModelFiller extends ModelFiller {

    /**
     * Reads the cursor's current row, so the caller must have moved the cursor onto a row first.
     * Column indexes are looked up by name on every call, so the cursor's column order does not
     * matter. Every column named here must still be in the projection, since indexOf gives -1 for
     * a name that is absent.
     */
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if(superModelFiller!=null)
            superModelFiller.loadFromCursor(entity, cursor);
        List<String> colNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        User castEntity = ((User) entity);
        // Integer columns go straight into int fields. Long columns such as design_avatar,
        // campaign and balance use getLong, so values beyond the int range keep their size.
        castEntity.keepOnlineInHours = cursor.getInt(colNames.indexOf("keepOnlineInHours"));
        castEntity.pushSoundFlags = cursor.getInt(colNames.indexOf("pushSoundFlags"));
        // getString returns null for an SQL NULL, so a string saved as null comes back as null
        // rather than the empty default that User sets.
        castEntity.unsubscribeCardMask = cursor.getString(colNames.indexOf("unsubscribeCardMask"));
        castEntity.lookPerMonthCount = cursor.getInt(colNames.indexOf("lookPerMonthCount"));
        castEntity.pushReceiveStartTime = cursor.getInt(colNames.indexOf("pushReceiveStartTime"));
        castEntity.design_avatar = cursor.getLong(colNames.indexOf("design_avatar"));
        castEntity.newMatchesLikesCount = cursor.getInt(colNames.indexOf("newMatchesLikesCount"));
        castEntity.emailSubscribeFlags = cursor.getInt(colNames.indexOf("emailSubscribeFlags"));
        castEntity.lookTotalCount = cursor.getInt(colNames.indexOf("lookTotalCount"));
        castEntity.emailNotifyFlags = cursor.getInt(colNames.indexOf("emailNotifyFlags"));
        castEntity.newLikesCount = cursor.getInt(colNames.indexOf("newLikesCount"));
        castEntity.campaign = cursor.getLong(colNames.indexOf("campaign"));
        castEntity.lookPerTodayCount = cursor.getInt(colNames.indexOf("lookPerTodayCount"));
        // Booleans are stored as integers and any nonzero value reads as true: 1 and 2 both give
        // true, and only 0 gives false.
        castEntity.mainBlockIsChanged = cursor.getInt(colNames.indexOf("mainBlockIsChanged"))!=0?true:false;
        castEntity.likedMeCount = cursor.getInt(colNames.indexOf("likedMeCount"));
        castEntity.matchesLikesCount = cursor.getInt(colNames.indexOf("matchesLikesCount"));
        castEntity.isInvisible = cursor.getInt(colNames.indexOf("isInvisible"))!=0?true:false;
        castEntity.settingsBlockIsChanged = cursor.getInt(colNames.indexOf("settingsBlockIsChanged"))!=0?true:false;
        castEntity.events = cursor.getString(colNames.indexOf("events"));
        castEntity.isTrialSubscribeEnabled = cursor.getInt(colNames.indexOf("isTrialSubscribeEnabled"))!=0?true:false;
        castEntity.unsubscribeStartDate = cursor.getLong(colNames.indexOf("unsubscribeStartDate"));
        castEntity.likesIsBlocked = cursor.getInt(colNames.indexOf("likesIsBlocked"))!=0?true:false;
        castEntity.positionOnSite = cursor.getLong(colNames.indexOf("positionOnSite"));
        castEntity.isAdEnabled = cursor.getInt(colNames.indexOf("isAdEnabled"))!=0?true:false;
        castEntity.newMessagesCount = cursor.getInt(colNames.indexOf("newMessagesCount"));
        castEntity.pushNotifyFlags = cursor.getInt(colNames.indexOf("pushNotifyFlags"));
        castEntity.pushReceiveEndTime = cursor.getInt(colNames.indexOf("pushReceiveEndTime"));
        castEntity.rank = cursor.getLong(colNames.indexOf("rank"));
        castEntity.splitAvailablePaymentSystems = cursor.getInt(colNames.indexOf("splitAvailablePaymentSystems"));
        // The field positionInCity maps to the column position_in_city, the name in its @Column
        // annotation, not the field name.
        castEntity.positionInCity = cursor.getLong(colNames.indexOf("position_in_city"));
        castEntity.balance = cursor.getLong(colNames.indexOf("balance"));
        castEntity.iLikeCount = cursor.getInt(colNames.indexOf("iLikeCount"));
        castEntity.unsubscribePeriod = cursor.getString(colNames.indexOf("unsubscribePeriod"));
        castEntity.cardMasked = cursor.getString(colNames.indexOf("cardMasked"));
        castEntity.avaOnModeration = cursor.getInt(colNames.indexOf("avaOnModeration"))!=0?true:false;
        castEntity.isLiveUser = cursor.getInt(colNames.indexOf("isLiveUser"))!=0?true:false;
        castEntity.lookPerWeekCount = cursor.getInt(colNames.indexOf("lookPerWeekCount"));
        castEntity.unsubscribeServiceType = cursor.getString(colNames.indexOf("unsubscribeServiceType"));
        castEntity.hasPhoneNumber = cursor.getInt(colNames.indexOf("hasPhoneNumber"))!=0?true:false;
        castEntity.newGeoMessagesCount = cursor.getInt(colNames.indexOf("newGeoMessagesCount"));
        castEntity.eliteExpireTime = cursor.getLong(colNames.indexOf("eliteExpireTime"));
        castEntity.freeKarmaState = cursor.getInt(colNames.indexOf("freeKarmaState"));
    }

    /**
     * Keys are column names and must match the names loadFromCursor uses, or a value written here
     * is never read back.
     */
    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if(superModelFiller!=null)
            superModelFiller.fillContentValues(entity, values);
        User castEntity = ((User) entity);
        values.put("keepOnlineInHours", castEntity.keepOnlineInHours);
        values.put("pushSoundFlags", castEntity.pushSoundFlags);
        // A null string is written with putNull, so the column is set to SQL NULL rather than left
        // out of the map. toString on a String returns the same text.
        if(castEntity.unsubscribeCardMask!=null)
            values.put("unsubscribeCardMask", castEntity.unsubscribeCardMask.toString());
        else
            values.putNull("unsubscribeCardMask");
        values.put("lookPerMonthCount", castEntity.lookPerMonthCount);
        values.put("pushReceiveStartTime", castEntity.pushReceiveStartTime);
        values.put("design_avatar", castEntity.design_avatar);
        values.put("newMatchesLikesCount", castEntity.newMatchesLikesCount);
        values.put("emailSubscribeFlags", castEntity.emailSubscribeFlags);
        values.put("lookTotalCount", castEntity.lookTotalCount);
        values.put("emailNotifyFlags", castEntity.emailNotifyFlags);
        values.put("newLikesCount", castEntity.newLikesCount);
        values.put("campaign", castEntity.campaign);
        values.put("lookPerTodayCount", castEntity.lookPerTodayCount);
        // ContentValues keeps the Boolean and SQLite stores it as 1 or 0, which loadFromCursor
        // turns back into true or false.
        values.put("mainBlockIsChanged", castEntity.mainBlockIsChanged);
        values.put("likedMeCount", castEntity.likedMeCount);
        values.put("matchesLikesCount", castEntity.matchesLikesCount);
        values.put("isInvisible", castEntity.isInvisible);
        values.put("settingsBlockIsChanged", castEntity.settingsBlockIsChanged);
        if(castEntity.events!=null)
            values.put("events", castEntity.events.toString());
        else
            values.putNull("events");
        values.put("isTrialSubscribeEnabled", castEntity.isTrialSubscribeEnabled);
        values.put("unsubscribeStartDate", castEntity.unsubscribeStartDate);
        values.put("likesIsBlocked", castEntity.likesIsBlocked);
        values.put("positionOnSite", castEntity.positionOnSite);
        values.put("isAdEnabled", castEntity.isAdEnabled);
        values.put("newMessagesCount", castEntity.newMessagesCount);
        values.put("pushNotifyFlags", castEntity.pushNotifyFlags);
        values.put("pushReceiveEndTime", castEntity.pushReceiveEndTime);
        values.put("rank", castEntity.rank);
        values.put("splitAvailablePaymentSystems", castEntity.splitAvailablePaymentSystems);
        values.put("position_in_city", castEntity.positionInCity);
        values.put("balance", castEntity.balance);
        values.put("iLikeCount", castEntity.iLikeCount);
        if(castEntity.unsubscribePeriod!=null)
            values.put("unsubscribePeriod", castEntity.unsubscribePeriod.toString());
        else
            values.putNull("unsubscribePeriod");
        if(castEntity.cardMasked!=null)
            values.put("cardMasked", castEntity.cardMasked.toString());
        else
            values.putNull("cardMasked");
        values.put("avaOnModeration", castEntity.avaOnModeration);
        values.put("isLiveUser", castEntity.isLiveUser);
        values.put("lookPerWeekCount", castEntity.lookPerWeekCount);
        if(castEntity.unsubscribeServiceType!=null)
            values.put("unsubscribeServiceType", castEntity.unsubscribeServiceType.toString());
        else
            values.putNull("unsubscribeServiceType");
        values.put("hasPhoneNumber", castEntity.hasPhoneNumber);
        values.put("newGeoMessagesCount", castEntity.newGeoMessagesCount);
        values.put("eliteExpireTime", castEntity.eliteExpireTime);
        values.put("freeKarmaState", castEntity.freeKarmaState);
    }

    /**
     * colNames maps each column name to its parameter index in the statement. Every column used
     * here must be in the map, since unboxing a missing Integer throws NullPointerException.
     */
    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> colNames) {
        if(superModelFiller!=null)
            superModelFiller.bindStatement(entity, statement, colNames);
        User castEntity = ((User) entity);
        // int fields widen to long for bindLong; for example, keepOnlineInHours 12 binds as 12L.
        statement.bindLong(colNames.get("keepOnlineInHours"), castEntity.keepOnlineInHours);
        statement.bindLong(colNames.get("pushSoundFlags"), castEntity.pushSoundFlags);
        // Unlike fillContentValues, a null string gets no bind call here, so the parameter keeps
        // whatever the statement already holds for it.
        if(castEntity.unsubscribeCardMask!=null)
            statement.bindString(colNames.get("unsubscribeCardMask"), castEntity.unsubscribeCardMask.toString());
        statement.bindLong(colNames.get("lookPerMonthCount"), castEntity.lookPerMonthCount);
        statement.bindLong(colNames.get("pushReceiveStartTime"), castEntity.pushReceiveStartTime);
        statement.bindLong(colNames.get("design_avatar"), castEntity.design_avatar);
        statement.bindLong(colNames.get("newMatchesLikesCount"), castEntity.newMatchesLikesCount);
        statement.bindLong(colNames.get("emailSubscribeFlags"), castEntity.emailSubscribeFlags);
        statement.bindLong(colNames.get("lookTotalCount"), castEntity.lookTotalCount);
        statement.bindLong(colNames.get("emailNotifyFlags"), castEntity.emailNotifyFlags);
        statement.bindLong(colNames.get("newLikesCount"), castEntity.newLikesCount);
        statement.bindLong(colNames.get("campaign"), castEntity.campaign);
        statement.bindLong(colNames.get("lookPerTodayCount"), castEntity.lookPerTodayCount);
        // Booleans are bound as 1 for true and 0 for false, the same values loadFromCursor tests
        // with != 0.
        statement.bindLong(colNames.get("mainBlockIsChanged"), castEntity.mainBlockIsChanged?1:0);
        statement.bindLong(colNames.get("likedMeCount"), castEntity.likedMeCount);
        statement.bindLong(colNames.get("matchesLikesCount"), castEntity.matchesLikesCount);
        statement.bindLong(colNames.get("isInvisible"), castEntity.isInvisible?1:0);
        statement.bindLong(colNames.get("settingsBlockIsChanged"), castEntity.settingsBlockIsChanged?1:0);
        if(castEntity.events!=null)
            statement.bindString(colNames.get("events"), castEntity.events.toString());
        statement.bindLong(colNames.get("isTrialSubscribeEnabled"), castEntity.isTrialSubscribeEnabled?1:0);
        statement.bindLong(colNames.get("unsubscribeStartDate"), castEntity.unsubscribeStartDate);
        statement.bindLong(colNames.get("likesIsBlocked"), castEntity.likesIsBlocked?1:0);
        statement.bindLong(colNames.get("positionOnSite"), castEntity.positionOnSite);
        statement.bindLong(colNames.get("isAdEnabled"), castEntity.isAdEnabled?1:0);
        statement.bindLong(colNames.get("newMessagesCount"), castEntity.newMessagesCount);
        statement.bindLong(colNames.get("pushNotifyFlags"), castEntity.pushNotifyFlags);
        statement.bindLong(colNames.get("pushReceiveEndTime"), castEntity.pushReceiveEndTime);
        statement.bindLong(colNames.get("rank"), castEntity.rank);
        statement.bindLong(colNames.get("splitAvailablePaymentSystems"), castEntity.splitAvailablePaymentSystems);
        statement.bindLong(colNames.get("position_in_city"), castEntity.positionInCity);
        statement.bindLong(colNames.get("balance"), castEntity.balance);
        statement.bindLong(colNames.get("iLikeCount"), castEntity.iLikeCount);
        if(castEntity.unsubscribePeriod!=null)
            statement.bindString(colNames.get("unsubscribePeriod"), castEntity.unsubscribePeriod.toString());
        if(castEntity.cardMasked!=null)
            statement.bindString(colNames.get("cardMasked"), castEntity.cardMasked.toString());
        statement.bindLong(colNames.get("avaOnModeration"), castEntity.avaOnModeration?1:0);
        statement.bindLong(colNames.get("isLiveUser"), castEntity.isLiveUser?1:0);
        statement.bindLong(colNames.get("lookPerWeekCount"), castEntity.lookPerWeekCount);
        if(castEntity.unsubscribeServiceType!=null)
            statement.bindString(colNames.get("unsubscribeServiceType"), castEntity.unsubscribeServiceType.toString());
        statement.bindLong(colNames.get("hasPhoneNumber"), castEntity.hasPhoneNumber?1:0);
        statement.bindLong(colNames.get("newGeoMessagesCount"), castEntity.newGeoMessagesCount);
        statement.bindLong(colNames.get("eliteExpireTime"), castEntity.eliteExpireTime);
        statement.bindLong(colNames.get("freeKarmaState"), castEntity.freeKarmaState);
    }
}
