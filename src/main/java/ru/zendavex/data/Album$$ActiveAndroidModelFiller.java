/*
 * Maps Album fields to and from the album table for the ActiveAndroid ORM in three ways: reading a
 * cursor row into an Album, filling ContentValues, and binding a prepared SQLiteStatement. Each
 * method first runs the parent filler, when there is one, so inherited columns are handled before
 * this class's own. Booleans are stored as integers. The OtherUser and User references are stored
 * either as serialized values or as the referenced row's id, depending on what ModelHelper reports
 * for each class.
 */
package ru.zendavex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;

public class Album$$ActiveAndroidModelFiller extends ModelFiller {

    public void loadFromCursor(Model entity, Cursor cursor) {
        if (superModelFiller != null) superModelFiller.loadFromCursor(entity, cursor);
        // Column positions are looked up by name, so the row must contain every column read below;
        // indexOf gives -1 for a missing name.
        List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        ((Album)entity).passCRC = cursor.getString(columnsList.indexOf("passCRC"));
        ((Album)entity).id = cursor.getInt(columnsList.indexOf("id"));
        ((Album)entity).name = cursor.getString(columnsList.indexOf("name"));
        ((Album)entity).cover_id = cursor.getInt(columnsList.indexOf("cover_id"));
        ((Album)entity).intim = cursor.getInt(columnsList.indexOf("intim"));
        ((Album)entity).cover = cursor.getString(columnsList.indexOf("cover"));
        ((Album)entity).locked = cursor.getInt(columnsList.indexOf("locked"));
        // The same isSerializable check decides how fillContentValues and bindStatement write the
        // column, so reading and writing agree on its form.
        if (ModelHelper.isSerializable(OtherUser.class))
            ((Album)entity).otherUser = (OtherUser)ModelHelper.getSerializable(cursor, OtherUser.class, columnsList.indexOf("otherUser"));
        else
            ((Album)entity).otherUser = (OtherUser)ModelHelper.getModel(cursor, OtherUser.class, columnsList.indexOf("otherUser"));
        ((Album)entity).type = cursor.getInt(columnsList.indexOf("type"));
        if (ModelHelper.isSerializable(User.class))
            ((Album)entity).user = (User)ModelHelper.getSerializable(cursor, User.class, columnsList.indexOf("user"));
        else
            ((Album)entity).user = (User)ModelHelper.getModel(cursor, User.class, columnsList.indexOf("user"));
        ((Album)entity).isSystem = cursor.getInt(columnsList.indexOf("isSystem")) != 0;
        ((Album)entity).isMain = cursor.getInt(columnsList.indexOf("isMain")) != 0;
    }
    public void fillContentValues(Model entity, ContentValues contentValues) {
        if (superModelFiller != null) superModelFiller.fillContentValues(entity, contentValues);
        // Null strings are written explicitly as SQL NULL rather than skipped, so an update clears
        // the old value.
        if (((Album)entity).passCRC != null)
            contentValues.put("passCRC", ((Album)entity).passCRC.toString());
        else
            contentValues.putNull("passCRC");
        // Primitive ints are always written, so a default 0 is stored rather than NULL.
        contentValues.put("id", ((Album)entity).id);
        if (((Album)entity).name != null)
            contentValues.put("name", ((Album)entity).name.toString());
        else
            contentValues.putNull("name");
        contentValues.put("cover_id", ((Album)entity).cover_id);
        contentValues.put("intim", ((Album)entity).intim);
        if (((Album)entity).cover != null)
            contentValues.put("cover", ((Album)entity).cover.toString());
        else
            contentValues.putNull("cover");
        contentValues.put("locked", ((Album)entity).locked);
        // A null reference becomes NULL. Otherwise the reference is either serialized into the
        // column or stored as the referenced model's row id from getId.
        if (((Album)entity).otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class))
                ModelHelper.setSerializable(contentValues, OtherUser.class, ((Album)entity).otherUser, "otherUser");
            else
                contentValues.put("otherUser", ((Album)entity).otherUser.getId());
        } else {
            contentValues.putNull("otherUser");
        }
        contentValues.put("type", ((Album)entity).type);
        if (((Album)entity).user != null) {
            if (ModelHelper.isSerializable(User.class))
                ModelHelper.setSerializable(contentValues, User.class, ((Album)entity).user, "user");
            else
                contentValues.put("user", ((Album)entity).user.getId());
        } else {
            contentValues.putNull("user");
        }
        contentValues.put("isSystem", ((Album)entity).isSystem);
        contentValues.put("isMain", ((Album)entity).isMain);
    }
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String,Integer> columnMap) {
        if (superModelFiller != null) superModelFiller.bindStatement(entity, statement, columnMap);
        // Unlike fillContentValues, this method leaves null strings and null references unbound
        // instead of binding them as NULL.
        if (((Album)entity).passCRC != null)
            statement.bindString(columnMap.get("passCRC"), ((Album)entity).passCRC.toString());
        // columnMap must hold an index for every column bound here, since each lookup is unboxed
        // to an int.
        statement.bindLong(columnMap.get("id"), ((Album)entity).id);
        if (((Album)entity).name != null)
            statement.bindString(columnMap.get("name"), ((Album)entity).name.toString());
        statement.bindLong(columnMap.get("cover_id"), ((Album)entity).cover_id);
        statement.bindLong(columnMap.get("intim"), ((Album)entity).intim);
        if (((Album)entity).cover != null)
            statement.bindString(columnMap.get("cover"), ((Album)entity).cover.toString());
        statement.bindLong(columnMap.get("locked"), ((Album)entity).locked);
        if (((Album)entity).otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class))
                ModelHelper.setSerializable(statement, columnMap, OtherUser.class, ((Album)entity).otherUser, "otherUser");
            else
                statement.bindLong(columnMap.get("otherUser"), ((Album)entity).otherUser.getId());
        }
        statement.bindLong(columnMap.get("type"), ((Album)entity).type);
        if (((Album)entity).user != null) {
            if (ModelHelper.isSerializable(User.class))
                ModelHelper.setSerializable(statement, columnMap, User.class, ((Album)entity).user, "user");
            else
                statement.bindLong(columnMap.get("user"), ((Album)entity).user.getId());
        }
        // Booleans are bound as 1 or 0, which loadFromCursor turns back into true and false.
        statement.bindLong(columnMap.get("isSystem"), ((Album)entity).isSystem ? 1 : 0);
        statement.bindLong(columnMap.get("isMain"), ((Album)entity).isMain ? 1 : 0);
    }
}
