/*
 * Copies a GeoChatMessage's persisted fields between the object and SQLite in three directions: it
 * reads a cursor row into the object, fills ContentValues for an insert or update, and binds
 * values onto a prepared insert statement. Each method first hands the same instance to
 * superModelFiller when one is set, so inherited columns are handled before this class's own.
 * Columns are addressed by name everywhere. Booleans travel as integers, absent strings become
 * NULL, and the parentGeoChat reference goes either through ModelHelper's serializer or as the
 * referenced row's id.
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

public class GeoChatMessage$$ActiveAndroidModelFiller extends ModelFiller {
	/**
	 * Every column named below must appear in the cursor's result set, because each index comes
	 * from a name lookup and is passed straight to the cursor getter.
	 */
	public void loadFromCursor(Model instance, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(instance, cursor);
		}
		// Copying the column names into a list lets each field find its index by name, so the read
		// does not depend on the column order of the query.
		final List<String> columnsList = new ArrayList<String>(
				Arrays.asList(cursor.getColumnNames()));
		final ru.zendavex.data.GeoChatMessage typedInstance = (ru.zendavex.data.GeoChatMessage) instance;
		final int indexOfuserSubscribed = columnsList
				.indexOf("userSubscribed");
		// Booleans are stored as integers, and any nonzero value reads back as true, not only 1.
		typedInstance.userSubscribed = cursor
				.getInt(indexOfuserSubscribed) != 0;

		final int indexOfuser_id_to = columnsList.indexOf("user_id_to");
		typedInstance.user_id_to = cursor.getLong(indexOfuser_id_to);
		final int indexOfsent = columnsList.indexOf("sent");
		typedInstance.sent = cursor.getInt(indexOfsent) != 0;
		final int indexOfsendInProgress = columnsList
				.indexOf("sendInProgress");
		typedInstance.sendInProgress = cursor
				.getInt(indexOfsendInProgress) != 0;
		final int indexOfparentGeoChat = columnsList.indexOf("parentGeoChat");
		// The reference is read one of two ways. When GeoChat is registered as serializable,
		// ModelHelper rebuilds it from the column. Otherwise ModelHelper.getModel resolves the row
		// id that fillContentValues and bindStatement write.
		if (ModelHelper.isSerializable(ru.zendavex.data.GeoChat.class)) {
			typedInstance.parentGeoChat = (ru.zendavex.data.GeoChat) ModelHelper
					.getSerializable(cursor,
							ru.zendavex.data.GeoChat.class,
							indexOfparentGeoChat);
		} else {
			typedInstance.parentGeoChat = ModelHelper.getModel(cursor,
					ru.zendavex.data.GeoChat.class, indexOfparentGeoChat);
		}
		final int indexOfmuid = columnsList.indexOf("muid");
		typedInstance.muid = cursor.getLong(indexOfmuid);
		final int indexOfisModerator = columnsList.indexOf("isModerator");
		typedInstance.isModerator = cursor.getInt(indexOfisModerator) != 0;
		final int indexOfmsg = columnsList.indexOf("msg");
		typedInstance.msg = cursor.getString(indexOfmsg);
		final int indexOfblamed = columnsList.indexOf("blamed");
		typedInstance.blamed = cursor.getInt(indexOfblamed) != 0;
		final int indexOftimestamp = columnsList.indexOf("timestamp");
		typedInstance.timestamp = cursor.getLong(indexOftimestamp);
		final int indexOflastSendingTryTime = columnsList
				.indexOf("lastSendingTryTime");
		typedInstance.lastSendingTryTime = cursor
				.getLong(indexOflastSendingTryTime);
		final int indexOftype = columnsList.indexOf("type");
		typedInstance.type = cursor.getInt(indexOftype);
		final int indexOfattachData = columnsList.indexOf("attachData");
		typedInstance.attachData = cursor.getString(indexOfattachData);
		final int indexOfuser_id = columnsList.indexOf("user_id");
		typedInstance.user_id = cursor.getLong(indexOfuser_id);
		final int indexOfisPhotoComplained = columnsList
				.indexOf("isPhotoComplained");
		typedInstance.isPhotoComplained = cursor
				.getInt(indexOfisPhotoComplained) != 0;
		final int indexOfadEnabled = columnsList.indexOf("adEnabled");
		typedInstance.adEnabled = cursor.getInt(indexOfadEnabled) != 0;
		final int indexOfavaurl = columnsList.indexOf("avaurl");
		typedInstance.avaurl = cursor.getString(indexOfavaurl);
	}

	/**
	 * Fills values for an insert or update, keyed by column name. Unlike bindStatement, it writes
	 * a null string or a null reference explicitly with putNull, so the column is cleared.
	 */
	public void fillContentValues(Model instance, ContentValues toStoreValues) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(instance, toStoreValues);
		}
		final ru.zendavex.data.GeoChatMessage typedInstance = (ru.zendavex.data.GeoChatMessage) instance;
		// Booleans are put as Boolean objects, which SQLite stores as 1 or 0 and loadFromCursor
		// reads back with its nonzero test.
		toStoreValues.put("userSubscribed", typedInstance.userSubscribed);
		toStoreValues.put("user_id_to", typedInstance.user_id_to);
		toStoreValues.put("sent", typedInstance.sent);
		toStoreValues.put("sendInProgress", typedInstance.sendInProgress);
		// A null parent clears the column. Otherwise the parent is stored either through the
		// serializer or as its getId() value, which loadFromCursor turns back into a GeoChat.
		if (typedInstance.parentGeoChat != null) {
			if (ModelHelper.isSerializable(ru.zendavex.data.GeoChat.class)) {
				ModelHelper.setSerializable(toStoreValues,
						ru.zendavex.data.GeoChat.class,
						typedInstance.parentGeoChat, "parentGeoChat");
			} else {
				toStoreValues.put("parentGeoChat",
						typedInstance.parentGeoChat.getId());
			}
		} else {
			toStoreValues.putNull("parentGeoChat");
		}

		toStoreValues.put("muid", typedInstance.muid);
		toStoreValues.put("isModerator", typedInstance.isModerator);
		// msg, attachData and avaurl get the same null check. Calling toString on a String yields
		// the same text.
		if (typedInstance.msg != null) {
			toStoreValues.put("msg", typedInstance.msg.toString());
		} else {
			toStoreValues.putNull("msg");
		}
		toStoreValues.put("blamed", typedInstance.blamed);
		toStoreValues.put("timestamp", typedInstance.timestamp);
		toStoreValues.put("lastSendingTryTime",
				typedInstance.lastSendingTryTime);
		toStoreValues.put("type", typedInstance.type);
		if (typedInstance.attachData != null) {
			toStoreValues.put("attachData", typedInstance.attachData.toString());
		} else {
			toStoreValues.putNull("attachData");
		}
		toStoreValues.put("user_id", typedInstance.user_id);
		toStoreValues.put("isPhotoComplained", typedInstance.isPhotoComplained);
		toStoreValues.put("adEnabled", typedInstance.adEnabled);
		if (typedInstance.avaurl != null) {
			toStoreValues.put("avaurl", typedInstance.avaurl.toString());
		} else {
			toStoreValues.putNull("avaurl");
		}
	}

	/**
	 * Binds onto a prepared insert whose parameter positions are looked up by column name in
	 * indexesCache. The cache must hold an entry for every column bound here, since intValue() is
	 * called on each lookup result.
	 */
	public void bindStatement(Model instance,
			SQLiteStatement preparedInsertStatement,
			Map<String, Integer> indexesCache) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(instance, preparedInsertStatement,
					indexesCache);
		}
		final ru.zendavex.data.GeoChatMessage typedInstance = (ru.zendavex.data.GeoChatMessage) instance;
		final int indexOfuserSubscribed = indexesCache.get("userSubscribed")
				.intValue();
		// SQLite has no boolean type, so each flag is bound as 1 or 0, matching the nonzero test
		// in loadFromCursor.
		preparedInsertStatement.bindLong(indexOfuserSubscribed,
				typedInstance.userSubscribed ? 1 : 0);
		final int indexOfuser_id_to = indexesCache.get("user_id_to")
				.intValue();
		preparedInsertStatement.bindLong(indexOfuser_id_to,
				typedInstance.user_id_to);
		final int indexOfsent = indexesCache.get("sent").intValue();
		preparedInsertStatement.bindLong(indexOfsent, typedInstance.sent ? 1
				: 0);
		final int indexOfsendInProgress = indexesCache.get("sendInProgress")
				.intValue();
		preparedInsertStatement.bindLong(indexOfsendInProgress,
				typedInstance.sendInProgress ? 1 : 0);

		// With a null parent, nothing is bound for parentGeoChat here, whereas fillContentValues
		// puts an explicit NULL.
		if (typedInstance.parentGeoChat != null) {
			if (ModelHelper.isSerializable(ru.zendavex.data.GeoChat.class)) {
				ModelHelper.setSerializable(preparedInsertStatement,
						indexesCache, ru.zendavex.data.GeoChat.class,
						typedInstance.parentGeoChat, "parentGeoChat");
			} else {
				final int indexOfparentGeoChat = indexesCache
						.get("parentGeoChat").intValue();
				preparedInsertStatement.bindLong(indexOfparentGeoChat,
						typedInstance.parentGeoChat.getId());
			}
		}

		final int indexOfmuid = indexesCache.get("muid").intValue();
		preparedInsertStatement.bindLong(indexOfmuid, typedInstance.muid);
		final int indexOfisModerator = indexesCache.get("isModerator")
				.intValue();
		preparedInsertStatement.bindLong(indexOfisModerator,
				typedInstance.isModerator ? 1 : 0);
		// msg, attachData and avaurl follow the same rule. Only non-null strings are bound, and
		// the column index is looked up only in that case.
		if (typedInstance.msg != null) {
			final int indexOfmsg = indexesCache.get("msg").intValue();
			preparedInsertStatement
					.bindString(indexOfmsg, typedInstance.msg.toString());
		}

		final int indexOfblamed = indexesCache.get("blamed").intValue();
		preparedInsertStatement.bindLong(indexOfblamed, typedInstance.blamed ? 1
				: 0);
		final int indexOftimestamp = indexesCache.get("timestamp").intValue();
		preparedInsertStatement.bindLong(indexOftimestamp,
				typedInstance.timestamp);
		final int indexOflastSendingTryTime = indexesCache.get(
				"lastSendingTryTime").intValue();
		preparedInsertStatement.bindLong(indexOflastSendingTryTime,
				typedInstance.lastSendingTryTime);
		final int indexOftype = indexesCache.get("type").intValue();
		preparedInsertStatement.bindLong(indexOftype, typedInstance.type);
		if (typedInstance.attachData != null) {
			final int indexOfattachData = indexesCache.get("attachData")
					.intValue();
			preparedInsertStatement.bindString(indexOfattachData,
					typedInstance.attachData.toString());
		}

		final int indexOfuser_id = indexesCache.get("user_id").intValue();
		preparedInsertStatement.bindLong(indexOfuser_id, typedInstance.user_id);
		final int indexOfisPhotoComplained = indexesCache.get(
				"isPhotoComplained").intValue();
		preparedInsertStatement.bindLong(indexOfisPhotoComplained,
				typedInstance.isPhotoComplained ? 1 : 0);
		final int indexOfadEnabled = indexesCache.get("adEnabled")
				.intValue();
		preparedInsertStatement.bindLong(indexOfadEnabled,
				typedInstance.adEnabled ? 1 : 0);
		if (typedInstance.avaurl != null) {
			final int indexOfavaurl = indexesCache.get("avaurl").intValue();
			preparedInsertStatement.bindString(indexOfavaurl,
					typedInstance.avaurl.toString());
		}
	}
}
