/*
 * Maps GeoChat fields to and from SQLite for the ActiveAndroid ORM in three ways: reading a cursor
 * row into the entity, writing the entity into ContentValues, and binding it onto a prepared
 * statement. Each method first hands off to the parent model's filler when one is set, then
 * handles this class's own columns. All three methods use the same column names, and two of them
 * differ from their fields: canPostPictures is stored as canPstPictures and canModerate as
 * isModerator. A rename must therefore be made in all three methods and in the Column annotations.
 */
package ru.zendavex.data;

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
 * ##############################
 * This file is generated, do not modify
 * ##############################
 */
public class GeoChat$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model model, Cursor cursor) {
        // When the parent model has its own filler, it reads its columns from the same cursor
        // before this class's fields are set.
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(model, cursor);
        }
        // Column positions are looked up by name in a list copy of the cursor's column names, so
        // every column read below must be present in the cursor.
        List<String> columnNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        GeoChat entity = (GeoChat) model;
        entity.lastdate = (cursor.getLong(columnNames.indexOf("lastdate")));
        entity.ban = (cursor.getInt(columnNames.indexOf("ban")));
        // Booleans are stored as integers: any non-zero value reads as true and 0 reads as false.
        entity.avaOnModeration = (cursor.getInt(columnNames.indexOf("avaOnModeration")) != 0);
        entity.unread = (cursor.getInt(columnNames.indexOf("unread")));
        entity.participants = (cursor.getInt(columnNames.indexOf("participants")));
        entity.title = (cursor.getString(columnNames.indexOf("title")));
        entity.distance = (cursor.getInt(columnNames.indexOf("distance")));
        entity.owner_id = (cursor.getLong(columnNames.indexOf("owner_id")));
        entity.isBanned = (cursor.getInt(columnNames.indexOf("isBanned")) != 0);
        entity.coverUrl = (cursor.getString(columnNames.indexOf("coverUrl")));
        entity.color_id = (cursor.getInt(columnNames.indexOf("color_id")));
        entity.msgtotal = (cursor.getInt(columnNames.indexOf("msgtotal")));
        entity.coverId = (cursor.getInt(columnNames.indexOf("coverId")));
        entity.user_id = (cursor.getLong(columnNames.indexOf("user_id")));
        entity.topIsReached = (cursor.getInt(columnNames.indexOf("topIsReached")) != 0);
        entity.chat_id = (cursor.getLong(columnNames.indexOf("chat_id")));
        // The column is named canPstPictures, not after the field, matching the names used in
        // fillContentValues and bindStatement.
        entity.canPostPictures = (cursor.getInt(columnNames.indexOf("canPstPictures")) != 0);
        entity.isOwn = (cursor.getInt(columnNames.indexOf("isOwn")) != 0);
        entity.canModerate = (cursor.getInt(columnNames.indexOf("isModerator")) != 0);
        entity.status = (cursor.getInt(columnNames.indexOf("status")));
        entity.subscr = (cursor.getInt(columnNames.indexOf("subscr")) != 0);
        entity.avaurl = (cursor.getString(columnNames.indexOf("avaurl")));
    }

    @Override
    public void fillContentValues(Model model, ContentValues content) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(model, content);
        }
        GeoChat entity = (GeoChat) model;
        content.put("lastdate", entity.lastdate);
        content.put("ban", entity.ban);
        // ContentValues keeps booleans as Boolean values, whereas bindStatement converts them to 1
        // or 0 itself.
        content.put("avaOnModeration", entity.avaOnModeration);
        content.put("unread", entity.unread);
        content.put("participants", entity.participants);
        // A null string becomes an explicit SQL NULL entry, so the column is cleared rather than
        // left out; coverUrl and avaurl follow the same pattern.
        if (entity.title != null) {
            content.put("title", entity.title.toString());
        } else {
            content.putNull("title");
        }
        content.put("distance", entity.distance);
        content.put("owner_id", entity.owner_id);
        content.put("isBanned", entity.isBanned);
        if (entity.coverUrl != null) {
            content.put("coverUrl", entity.coverUrl.toString());
        } else {
            content.putNull("coverUrl");
        }
        content.put("color_id", entity.color_id);
        content.put("msgtotal", entity.msgtotal);
        content.put("coverId", entity.coverId);
        content.put("user_id", entity.user_id);
        content.put("topIsReached", entity.topIsReached);
        content.put("chat_id", entity.chat_id);
        content.put("canPstPictures", entity.canPostPictures);
        content.put("isOwn", entity.isOwn);
        content.put("isModerator", entity.canModerate);
        content.put("status", entity.status);
        content.put("subscr", entity.subscr);
        if (entity.avaurl != null) {
            content.put("avaurl", entity.avaurl.toString());
        } else {
            content.putNull("avaurl");
        }
    }

    @Override
    public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columns) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(model, statement, columns);
        }
        GeoChat entity = (GeoChat) model;
        // Column positions come from the columns map passed in by the caller, keyed by column
        // name, and every name used here must be in that map.
        statement.bindLong(columns.get("lastdate"), entity.lastdate);
        statement.bindLong(columns.get("ban"), entity.ban);
        // SQLiteStatement has no boolean binder, so true is bound as 1 and false as 0, and
        // loadFromCursor reads them back with != 0.
        statement.bindLong(columns.get("avaOnModeration"), entity.avaOnModeration ? 1 : 0);
        statement.bindLong(columns.get("unread"), entity.unread);
        statement.bindLong(columns.get("participants"), entity.participants);
        // Unlike fillContentValues, a null title binds nothing at its position; the same holds for
        // coverUrl and avaurl below.
        if (entity.title != null) {
            statement.bindString(columns.get("title"), entity.title.toString());
        }
        statement.bindLong(columns.get("distance"), entity.distance);
        statement.bindLong(columns.get("owner_id"), entity.owner_id);
        statement.bindLong(columns.get("isBanned"), entity.isBanned ? 1 : 0);
        if (entity.coverUrl != null) {
            statement.bindString(columns.get("coverUrl"), entity.coverUrl.toString());
        }
        statement.bindLong(columns.get("color_id"), entity.color_id);
        statement.bindLong(columns.get("msgtotal"), entity.msgtotal);
        statement.bindLong(columns.get("coverId"), entity.coverId);
        statement.bindLong(columns.get("user_id"), entity.user_id);
        statement.bindLong(columns.get("topIsReached"), entity.topIsReached ? 1 : 0);
        statement.bindLong(columns.get("chat_id"), entity.chat_id);
        statement.bindLong(columns.get("canPstPictures"), entity.canPostPictures ? 1 : 0);
        statement.bindLong(columns.get("isOwn"), entity.isOwn ? 1 : 0);
        statement.bindLong(columns.get("isModerator"), entity.canModerate ? 1 : 0);
        statement.bindLong(columns.get("status"), entity.status);
        statement.bindLong(columns.get("subscr"), entity.subscr ? 1 : 0);
        if (entity.avaurl != null) {
            statement.bindString(columns.get("avaurl"), entity.avaurl.toString());
        }
    }

}
