/*
 * Moves the 22 stored OtherUser fields between SQLite and the object for the ActiveAndroid Model
 * layer. loadFromCursor reads a row, fillContentValues builds ContentValues, and bindStatement
 * fills a precompiled SQLiteStatement. Each method hands the inherited columns to superModelFiller
 * before handling OtherUser's own, so the parent's fields are processed first. All three use the
 * same column names, which match the @Column names declared on OtherUser.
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

public class OtherUser$$ActiveAndroidModelFiller extends ModelFiller {
    public void loadFromCursor (Model entity, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }
        // Copied into a list so indexOf can find each column's position by name, whatever the
        // order of the query's columns.
        List<String> colNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

        OtherUser obj = (OtherUser) entity;
        // Booleans come back as integers, with nonzero meaning true. isDeleted and deleted are
        // separate columns: one a boolean, the other an int.
        obj.isFakeUser = cursor.getInt(colNames.indexOf("isFakeUser")) != 0;
        obj.isBlocked = cursor.getInt(colNames.indexOf("isBlocked")) != 0;
        // Text columns use getString, so an SQL NULL becomes a null field.
        obj.track = cursor.getString(colNames.indexOf("track"));
        obj.lastMessageType = cursor.getInt(colNames.indexOf("lastMessageType"));
        obj.isDeleted = cursor.getInt(colNames.indexOf("isDeleted")) != 0;
        obj.folderID = cursor.getInt(colNames.indexOf("folderID"));
        obj.isService = cursor.getInt(colNames.indexOf("isService")) != 0;
        obj.outMessageCount = cursor.getInt(colNames.indexOf("outMessageCount"));
        obj.fakeType = cursor.getInt(colNames.indexOf("fakeType"));
        obj.isAnonymousUser = cursor.getInt(colNames.indexOf("isAnonymousUser")) != 0;
        obj.isFavourite = cursor.getInt(colNames.indexOf("isFavourite")) != 0;
        obj.usrLike = cursor.getInt(colNames.indexOf("usrLike"));
        obj.adSupported = cursor.getInt(colNames.indexOf("adSupported")) != 0;
        obj.online = cursor.getInt(colNames.indexOf("online")) != 0;
        obj.ownLike = cursor.getInt(colNames.indexOf("ownLike"));
        obj.inMessageCount = cursor.getInt(colNames.indexOf("inMessageCount"));
        obj.customStringAttribute = cursor.getString(colNames.indexOf("customStringAttribute"));
        obj.familiar = cursor.getInt(colNames.indexOf("familiar"));
        obj.lastMessage = cursor.getString(colNames.indexOf("lastMessage"));
        obj.photoNum = cursor.getInt(colNames.indexOf("photoNum"));
        obj.deleted = cursor.getInt(colNames.indexOf("deleted"));
        // lastMessageTime is the only long column; getLong keeps values beyond the int range.
        obj.lastMessageTime = cursor.getLong(colNames.indexOf("lastMessageTime"));
    }

    public void fillContentValues (Model entity, ContentValues values) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(entity, values);
        }
        OtherUser obj = (OtherUser) entity;
        // The Java booleans go in directly and SQLite stores them as 1 or 0, which loadFromCursor
        // turns back into booleans.
        values.put("isFakeUser", obj.isFakeUser);
        values.put("isBlocked", obj.isBlocked);
        // Null strings become explicit SQL NULLs rather than being left out, so a stored text is
        // cleared when the field is null.
        if (obj.track != null) {
            values.put("track", obj.track.toString());
        } else {
            values.putNull("track");
        }
        values.put("lastMessageType", obj.lastMessageType);
        values.put("isDeleted", obj.isDeleted);
        values.put("folderID", obj.folderID);
        values.put("isService", obj.isService);
        values.put("outMessageCount", obj.outMessageCount);
        values.put("fakeType", obj.fakeType);
        values.put("isAnonymousUser", obj.isAnonymousUser);
        values.put("isFavourite", obj.isFavourite);
        values.put("usrLike", obj.usrLike);
        values.put("adSupported", obj.adSupported);
        values.put("online", obj.online);
        values.put("ownLike", obj.ownLike);
        values.put("inMessageCount", obj.inMessageCount);
        if (obj.customStringAttribute != null) {
            values.put("customStringAttribute", obj.customStringAttribute.toString());
        } else {
            values.putNull("customStringAttribute");
        }
        values.put("familiar", obj.familiar);
        if (obj.lastMessage != null) {
            values.put("lastMessage", obj.lastMessage.toString());
        } else {
            values.putNull("lastMessage");
        }
        values.put("photoNum", obj.photoNum);
        values.put("deleted", obj.deleted);
        values.put("lastMessageTime", obj.lastMessageTime);
    }

    public void bindStatement (Model entity, SQLiteStatement statement, Map<String, Integer> colMap) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(entity, statement, colMap);
        }
        OtherUser obj = (OtherUser) entity;
        // colMap maps each column name to its bind index. Booleans are bound as 1 or 0, the same
        // encoding loadFromCursor expects.
        statement.bindLong(colMap.get("isFakeUser"), obj.isFakeUser ? 1 : 0);
        statement.bindLong(colMap.get("isBlocked"), obj.isBlocked ? 1 : 0);
        if (obj.track != null) {
            statement.bindString(colMap.get("track"), obj.track.toString());
        }
        statement.bindLong(colMap.get("lastMessageType"), obj.lastMessageType);
        statement.bindLong(colMap.get("isDeleted"), obj.isDeleted ? 1 : 0);
        statement.bindLong(colMap.get("folderID"), obj.folderID);
        statement.bindLong(colMap.get("isService"), obj.isService ? 1 : 0);
        statement.bindLong(colMap.get("outMessageCount"), obj.outMessageCount);
        statement.bindLong(colMap.get("fakeType"), obj.fakeType);
        statement.bindLong(colMap.get("isAnonymousUser"), obj.isAnonymousUser ? 1 : 0);
        statement.bindLong(colMap.get("isFavourite"), obj.isFavourite ? 1 : 0);
        statement.bindLong(colMap.get("usrLike"), obj.usrLike);
        statement.bindLong(colMap.get("adSupported"), obj.adSupported ? 1 : 0);
        statement.bindLong(colMap.get("online"), obj.online ? 1 : 0);
        statement.bindLong(colMap.get("ownLike"), obj.ownLike);
        statement.bindLong(colMap.get("inMessageCount"), obj.inMessageCount);
        if (obj.customStringAttribute != null) {
            statement.bindString(colMap.get("customStringAttribute"), obj.customStringAttribute.toString());
        }
        statement.bindLong(colMap.get("familiar"), obj.familiar);
        if (obj.lastMessage != null) {
            statement.bindString(colMap.get("lastMessage"), obj.lastMessage.toString());
        }
        statement.bindLong(colMap.get("photoNum"), obj.photoNum);
        statement.bindLong(colMap.get("deleted"), obj.deleted);
        // lastMessageTime is bound at full long width like the int fields, which widen to long
        // here.
        statement.bindLong(colMap.get("lastMessageTime"), obj.lastMessageTime);
    }
}
