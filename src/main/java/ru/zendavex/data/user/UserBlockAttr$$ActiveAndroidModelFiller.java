/*
 * Maps a UserBlockAttr to and from a database row in the same three ways as the UserBlock filler:
 * reading a cursor row, filling ContentValues and binding a prepared statement. Each method passes
 * the model to superModelFiller first when one is set. The owning block is stored as its row id
 * unless ModelHelper reports UserBlock as serializable. The name and mValue text columns are
 * copied as strings.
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

public class UserBlockAttr$$ActiveAndroidModelFiller extends ModelFiller
{

	@Override
	public void loadFromCursor(Model model, Cursor cursor)
	{
		if (superModelFiller != null)
		{
			superModelFiller.loadFromCursor(model, cursor);
		}
		// Column indexes are looked up by name in this list, so the order of the query's columns
		// does not matter.
		List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

		UserBlockAttr jModel = (UserBlockAttr)model;

		if (ModelHelper.isSerializable(UserBlock.class))
		{
			// The write paths make the same serializable check, so the form read here matches the
			// form that was stored.
			jModel.userBlock = ModelHelper.getSerializable(cursor, UserBlock.class, columnsOrdered.indexOf("userBlock"));
		} else
		{
			jModel.userBlock = ModelHelper.getModel(cursor, UserBlock.class, columnsOrdered.indexOf("userBlock"));
		}
		
		jModel.name = cursor.getString(columnsOrdered.indexOf("name"));
		jModel.mValue = cursor.getString(columnsOrdered.indexOf("mValue"));
	}

	@Override
	public void fillContentValues(Model model, ContentValues values)
	{
		if (superModelFiller != null)
		{
			superModelFiller.fillContentValues(model, values);
		}
		UserBlockAttr jModel = (UserBlockAttr)model;

		if (jModel.userBlock != null)
		{
			if (ModelHelper.isSerializable(UserBlock.class))
			{
				ModelHelper.setSerializable(values, UserBlock.class, jModel.userBlock, "userBlock");
			} else
			{
				values.put("userBlock", jModel.userBlock.getId());
			}
		} else
		{
			// An attribute with no block writes NULL explicitly, so an update clears any earlier
			// owner.
			values.putNull("userBlock");
		}
		
		if (jModel.name != null)
		{
			values.put("name", jModel.name.toString());
		} else
		{
			values.putNull("name");
		}
		
		if (jModel.mValue != null)
		{
			values.put("mValue", jModel.mValue.toString());
		} else
		{
			values.putNull("mValue");
		}
	}

	@Override
	public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columnsToIndexMap)
	{
		if (superModelFiller != null)
		{
			superModelFiller.bindStatement(model, statement, columnsToIndexMap);
		}

		UserBlockAttr jModel = (UserBlockAttr)model;

		// Null fields are skipped rather than bound, unlike fillContentValues, which writes NULL
		// for them.
		if (jModel.userBlock != null)
		{
			if (ModelHelper.isSerializable(UserBlock.class))
			{
				ModelHelper.setSerializable(statement, columnsToIndexMap, UserBlock.class, jModel.userBlock, "userBlock");
			} else
			{
				statement.bindLong(columnsToIndexMap.get("userBlock"), jModel.userBlock.getId());
			}
		}
		
		if (jModel.name != null)
		{
			statement.bindString(columnsToIndexMap.get("name"), jModel.name.toString());
		}
		
		if (jModel.mValue != null)
		{
			statement.bindString(columnsToIndexMap.get("mValue"), jModel.mValue.toString());
		}
	}
}
