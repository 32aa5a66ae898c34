/*
 * Moves a StickerSet's seven stored fields between an SQLite row and the object for the
 * ActiveAndroid Model layer. It covers three paths: reading a Cursor row, building ContentValues,
 * and binding a precompiled SQLiteStatement. Each method first lets superModelFiller handle the
 * parent class's columns, then handles StickerSet's own columns by name.
 */
package ru.zendavex.data.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StickerSet$$ActiveAndroidModelFiller extends ModelFiller {
    public void loadFromCursor (Model entity, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }
        // Column positions are looked up by name in this list, so the column order of the query
        // does not matter.
        List<String> colNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

        StickerSet obj = (StickerSet) entity;
        obj.sortPosition = cursor.getInt(colNames.indexOf("sortPosition"));
        // Booleans are stored as integers; any nonzero value reads back as true.
        obj.isVisibleOnPanel = cursor.getInt(colNames.indexOf("isVisibleOnPanel")) != 0;
        obj.isOwned = cursor.getInt(colNames.indexOf("isOwned")) != 0;
        obj.isNew = cursor.getInt(colNames.indexOf("isNew")) != 0;
        obj.stickerSetName = cursor.getString(colNames.indexOf("stickerSetName"));
        obj.cost = cursor.getInt(colNames.indexOf("cost"));
        obj.stickerSetId = cursor.getInt(colNames.indexOf("stickerSetId"));
    }

    public void fillContentValues (Model entity, ContentValues values) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(entity, values);
        }
        StickerSet obj = (StickerSet) entity;
        values.put("sortPosition", obj.sortPosition);
        values.put("isVisibleOnPanel", obj.isVisibleOnPanel);
        values.put("isOwned", obj.isOwned);
        values.put("isNew", obj.isNew);
        // A null name is written as an explicit SQL NULL, so the column is still present in the
        // values.
        if (obj.stickerSetName != null) {
            values.put("stickerSetName", obj.stickerSetName.toString());
        } else {
            values.putNull("stickerSetName");
        }
        values.put("cost", obj.cost);
        values.put("stickerSetId", obj.stickerSetId);
    }

    public void bindStatement (Model entity, SQLiteStatement statement, Map<String, Integer> colMap) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(entity, statement, colMap);
        }
        StickerSet obj = (StickerSet) entity;
        // colMap gives each column's bind index. Booleans are bound as 1 or 0, matching the
        // nonzero check in loadFromCursor.
        statement.bindLong(colMap.get("sortPosition"), obj.sortPosition);
        statement.bindLong(colMap.get("isVisibleOnPanel"), obj.isVisibleOnPanel ? 1 : 0);
        statement.bindLong(colMap.get("isOwned"), obj.isOwned ? 1 : 0);
        statement.bindLong(colMap.get("isNew"), obj.isNew ? 1 : 0);
        if (obj.stickerSetName != null) {
            statement.bindString(colMap.get("stickerSetName"), obj.stickerSetName.toString());
        }
        statement.bindLong(colMap.get("cost"), obj.cost);
        statement.bindLong(colMap.get("stickerSetId"), obj.stickerSetId);
    }
}
