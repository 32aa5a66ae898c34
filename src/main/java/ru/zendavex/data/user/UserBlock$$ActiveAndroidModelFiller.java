/*
 * Maps a UserBlock to and from a database row for the ActiveAndroid-style ORM. loadFromCursor
 * reads a query row into the model, fillContentValues builds ContentValues for an insert or
 * update, and bindStatement binds the same fields into a prepared statement. Each method first
 * passes the model to superModelFiller when one is set, so inherited columns are handled before
 * the three declared here. Each related user is stored either serialized or as its row id,
 * depending on what ModelHelper reports for its class.
 */
package ru.zendavex.data.user;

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

public class UserBlock$$ActiveAndroidModelFiller extends ModelFiller
{

	@Override
	public void loadFromCursor(Model model, Cursor cursor)
	{
		if (superModelFiller != null)
		{
			superModelFiller.loadFromCursor(model, cursor);
		}
		// Copying the cursor's column names into a list lets each field find its column index by
		// name, so the order in which the query returned columns does not matter.
		List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

		UserBlock jModel = (UserBlock)model;

		// The write paths make the same check, so a value stored serialized is read back
		// serialized, and a stored id is resolved back to a User through getModel.
		if (ModelHelper.isSerializable(User.class))
		{
			jModel.user = ModelHelper.getSerializable(cursor, User.class, columnsOrdered.indexOf("user"));
		} else
		{
			jModel.user = ModelHelper.getModel(cursor, User.class, columnsOrdered.indexOf("user"));
		}
		
		if (ModelHelper.isSerializable(OtherUser.class))
		{
			jModel.otherUser = ModelHelper.getSerializable(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
		} else
		{
			jModel.otherUser = ModelHelper.getModel(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
		}
		
		jModel.name = cursor.getString(columnsOrdered.indexOf("name"));
	}

	@Override
	public void fillContentValues(Model model, ContentValues values)
	{
		if (superModelFiller != null)
		{
			superModelFiller.fillContentValues(model, values);
		}
		UserBlock jModel = (UserBlock)model;

		// A related user is written as its id unless its class is serializable. A missing user
		// writes an explicit NULL, so an update clears the column.
		if (jModel.user != null)
		{
			if (ModelHelper.isSerializable(User.class))
			{
				ModelHelper.setSerializable(values, User.class, jModel.user, "user");
			} else
			{
				values.put("user", jModel.user.getId());
			}
		} else
		{
			values.putNull("user");
		}
		if (jModel.otherUser != null)
		{
			if (ModelHelper.isSerializable(OtherUser.class))
			{
				ModelHelper.setSerializable(values, OtherUser.class, jModel.otherUser, "otherUser");
			} else
			{
				values.put("otherUser", jModel.otherUser.getId());
			}
		} else
		{
			values.putNull("otherUser");
		}
		
		if (jModel.name != null)
		{
			values.put("name", jModel.name.toString());
		} else
		{
			values.putNull("name");
		}
	}

	@Override
	public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columnsToIndexMap)
	{
		if (superModelFiller != null)
		{
			superModelFiller.bindStatement(model, statement, columnsToIndexMap);
		}

		UserBlock jModel = (UserBlock)model;

		// Each column is bound through the name-to-index map. A null field binds nothing here,
		// unlike fillContentValues, which writes NULL for it.
		if (jModel.user != null)
		{
			if (ModelHelper.isSerializable(User.class))
			{
				ModelHelper.setSerializable(statement, columnsToIndexMap, User.class, jModel.user, "user");
			} else
			{
				statement.bindLong(columnsToIndexMap.get("user"), jModel.user.getId());
			}
		}
		
		if (jModel.otherUser != null)
		{
			if (ModelHelper.isSerializable(OtherUser.class))
			{
				ModelHelper.setSerializable(statement, columnsToIndexMap, OtherUser.class, jModel.otherUser, "otherUser");
			} else
			{
				statement.bindLong(columnsToIndexMap.get("otherUser"), jModel.otherUser.getId());
			}
		}

		if (jModel.name != null)
		{
			statement.bindString(columnsToIndexMap.get("name"), jModel.name.toString());
		}
	}
}
