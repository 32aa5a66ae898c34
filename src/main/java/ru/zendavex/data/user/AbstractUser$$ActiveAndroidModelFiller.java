/*
 * Copies the stored fields of an AbstractUser between the object and SQLite in three ways.
 * fillContentValues fills ContentValues for an insert or update. loadFromCursor reads a Cursor row
 * back into the object, and bindStatement binds the same values onto a compiled SQLiteStatement by
 * parameter index. Each method first hands the work to superModelFiller when one is set, so
 * columns of the parent model are handled before this class's own. Column names follow the @Column
 * annotations of AbstractUser, so the field avatarPhotoId travels under the column
 * avatarPhotoIndex in all three paths.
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

public class AbstractUser$$ActiveAndroidModelFiller extends ModelFiller{
	@Override
	public void fillContentValues(Model original, ContentValues contentValues) {
		if (superModelFiller != null) superModelFiller.fillContentValues(original, contentValues);
		// The caller must pass an AbstractUser or a subclass such as User or OtherUser; any other
		// Model fails here with ClassCastException.
		final ru.zendavex.data.user.AbstractUser rel = (ru.zendavex.data.user.AbstractUser) original;
		if(rel.nick != null) {
			contentValues.put("nick", rel.nick.toString());
		} else {
			contentValues.putNull("nick");
		};
		if(rel.geoChatAvatarURL != null) {
			contentValues.put("geoChatAvatarURL", rel.geoChatAvatarURL.toString());
		} else {
			contentValues.putNull("geoChatAvatarURL");
		};
		if(rel.name != null) {
			contentValues.put("name", rel.name.toString());
		} else {
			contentValues.putNull("name");
		};
		// The boolean fields hasGifts and isStar go in as Boolean values, which are read back in
		// loadFromCursor as integers where nonzero means true.
		contentValues.put("intim", rel.intim);
		contentValues.put("hasGifts", rel.hasGifts);
		contentValues.put("map_y", rel.map_y);
		// The Java field and the column have different names here; the same column name
		// avatarPhotoIndex is used in loadFromCursor and bindStatement.
		contentValues.put("avatarPhotoIndex", rel.avatarPhotoId);
		if(rel.cityName != null) {
			contentValues.put("cityName", rel.cityName.toString());
		} else {
			contentValues.putNull("cityName");
		};
		contentValues.put("currentAppClientId", rel.currentAppClientId);
		contentValues.put("isStar", rel.isStar);
		contentValues.put("age", rel.age);
		contentValues.put("cityId", rel.cityId);
		contentValues.put("map_x", rel.map_x);
		contentValues.put("sexId", rel.sexId);
		contentValues.put("uid", rel.uid);
		contentValues.put("karma", rel.karma);
		contentValues.put("countryId", rel.countryId);
		if(rel.regionName != null) {
			contentValues.put("regionName", rel.regionName.toString());
		} else {
			contentValues.putNull("regionName");
		};
		if(rel.status != null) {
			contentValues.put("status", rel.status.toString());
		} else {
			contentValues.putNull("status");
		};
		contentValues.put("zodiac", rel.zodiac);
		if(rel.login != null) {
			contentValues.put("login", rel.login.toString());
		} else {
			contentValues.putNull("login");
		};
		contentValues.put("regionId", rel.regionId);
		contentValues.put("orientId", rel.orientId);
		if(rel.avatarURL != null) {
			contentValues.put("avatarURL", rel.avatarURL.toString());
		} else {
			contentValues.putNull("avatarURL");
		};
		contentValues.put("likes", rel.likes);
		if(rel.birth != null) {
			contentValues.put("birth", rel.birth.toString());
		} else {
			contentValues.putNull("birth");
		};
		if(rel.countryName != null) {
			contentValues.put("countryName", rel.countryName.toString());
		} else {
			contentValues.putNull("countryName");
		};
		contentValues.put("distance", rel.distance);
		contentValues.put("lastvisit", rel.lastvisit);
	}

	@Override
	public void loadFromCursor(Model output, Cursor cursor) {
		if (superModelFiller != null) superModelFiller.loadFromCursor(output, cursor);
		// Wrapping the names in a list gives indexOf; for a row with columns [_id, nick, uid],
		// indexOf("uid") is 2 and cursor.getLong(2) reads the uid.
		List<String> cols = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		ru.zendavex.data.user.AbstractUser rel = (ru.zendavex.data.user.AbstractUser) output;
		rel.nick = cursor.getString(cols.indexOf("nick"));
		rel.geoChatAvatarURL = cursor.getString(cols.indexOf("geoChatAvatarURL"));
		rel.name = cursor.getString(cols.indexOf("name"));
		rel.intim = cursor.getInt(cols.indexOf("intim"));
		// Any nonzero integer reads as true, matching the 1 or 0 written when saving.
		rel.hasGifts = cursor.getInt(cols.indexOf("hasGifts")) != 0;
		rel.map_y = cursor.getInt(cols.indexOf("map_y"));
		rel.avatarPhotoId = cursor.getInt(cols.indexOf("avatarPhotoIndex"));
		rel.cityName = cursor.getString(cols.indexOf("cityName"));
		rel.currentAppClientId = cursor.getInt(cols.indexOf("currentAppClientId"));
		rel.isStar = cursor.getInt(cols.indexOf("isStar")) != 0;
		rel.age = cursor.getInt(cols.indexOf("age"));
		rel.cityId = cursor.getInt(cols.indexOf("cityId"));
		rel.map_x = cursor.getInt(cols.indexOf("map_x"));
		rel.sexId = cursor.getInt(cols.indexOf("sexId"));
		// uid, distance and lastvisit are long fields and are read with getLong; uid holds a CRC32
		// value up to 2^32-1, which does not fit an int.
		rel.uid = cursor.getLong(cols.indexOf("uid"));
		rel.karma = cursor.getInt(cols.indexOf("karma"));
		rel.countryId = cursor.getInt(cols.indexOf("countryId"));
		rel.regionName = cursor.getString(cols.indexOf("regionName"));
		rel.status = cursor.getString(cols.indexOf("status"));
		rel.zodiac = cursor.getInt(cols.indexOf("zodiac"));
		rel.login = cursor.getString(cols.indexOf("login"));
		rel.regionId = cursor.getInt(cols.indexOf("regionId"));
		rel.orientId = cursor.getInt(cols.indexOf("orientId"));
		rel.avatarURL = cursor.getString(cols.indexOf("avatarURL"));
		rel.likes = cursor.getInt(cols.indexOf("likes"));
		rel.birth = cursor.getString(cols.indexOf("birth"));
		rel.countryName = cursor.getString(cols.indexOf("countryName"));
		rel.distance = cursor.getLong(cols.indexOf("distance"));
		rel.lastvisit = cursor.getLong(cols.indexOf("lastvisit"));
	}

	@Override
	public void bindStatement(Model original, SQLiteStatement statement, Map<String, Integer> bindMap) {
		if (superModelFiller != null) superModelFiller.bindStatement(original, statement, bindMap);
		final ru.zendavex.data.user.AbstractUser rel = (ru.zendavex.data.user.AbstractUser) original;
		if(rel.nick != null) {
			statement.bindString(bindMap.get("nick"), rel.nick.toString());
		};
		if(rel.geoChatAvatarURL != null) {
			statement.bindString(bindMap.get("geoChatAvatarURL"), rel.geoChatAvatarURL.toString());
		};
		if(rel.name != null) {
			statement.bindString(bindMap.get("name"), rel.name.toString());
		};
		statement.bindLong(bindMap.get("intim"), rel.intim);
		// SQLiteStatement has no boolean binder, so each boolean is bound as the long 1 or 0.
		statement.bindLong(bindMap.get("hasGifts"), rel.hasGifts ? 1 : 0);
		statement.bindLong(bindMap.get("map_y"), rel.map_y);
		statement.bindLong(bindMap.get("avatarPhotoIndex"), rel.avatarPhotoId);
		if(rel.cityName != null) {
			statement.bindString(bindMap.get("cityName"), rel.cityName.toString());
		};
		statement.bindLong(bindMap.get("currentAppClientId"), rel.currentAppClientId);
		statement.bindLong(bindMap.get("isStar"), rel.isStar ? 1 : 0);
		statement.bindLong(bindMap.get("age"), rel.age);
		statement.bindLong(bindMap.get("cityId"), rel.cityId);
		statement.bindLong(bindMap.get("map_x"), rel.map_x);
		statement.bindLong(bindMap.get("sexId"), rel.sexId);
		statement.bindLong(bindMap.get("uid"), rel.uid);
		statement.bindLong(bindMap.get("karma"), rel.karma);
		statement.bindLong(bindMap.get("countryId"), rel.countryId);
		if(rel.regionName != null) {
			statement.bindString(bindMap.get("regionName"), rel.regionName.toString());
		};
		if(rel.status != null) {
			statement.bindString(bindMap.get("status"), rel.status.toString());
		};
		statement.bindLong(bindMap.get("zodiac"), rel.zodiac);
		if(rel.login != null) {
			statement.bindString(bindMap.get("login"), rel.login.toString());
		};
		statement.bindLong(bindMap.get("regionId"), rel.regionId);
		statement.bindLong(bindMap.get("orientId"), rel.orientId);
		if(rel.avatarURL != null) {
			statement.bindString(bindMap.get("avatarURL"), rel.avatarURL.toString());
		};
		statement.bindLong(bindMap.get("likes"), rel.likes);
		if(rel.birth != null) {
			statement.bindString(bindMap.get("birth"), rel.birth.toString());
		};
		if(rel.countryName != null) {
			statement.bindString(bindMap.get("countryName"), rel.countryName.toString());
		};
		statement.bindLong(bindMap.get("distance"), rel.distance);
		statement.bindLong(bindMap.get("lastvisit"), rel.lastvisit);
	}

}
