/*
 * Moves a Photo's persisted columns between the object and SQLite. loadFromCursor reads a row,
 * fillContentValues prepares values for an insert or update, and bindStatement fills a prepared
 * insert. Each step first runs superModelFiller when one is present. The album reference is stored
 * through ModelHelper's serializer when Album is registered as serializable, and as the album's
 * row id otherwise.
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

public class Photo$$ActiveAndroidModelFiller extends ModelFiller {
    /**
     * Index lookups are by column name, so every column read below must be present in the cursor's
     * result set.
     */
    public void loadFromCursor(Model instance, Cursor cursor) {
        if(superModelFiller != null) {
            superModelFiller.loadFromCursor(instance, cursor);
        }
        final List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        final ru.zendavex.data.Photo typedInstance = (ru.zendavex.data.Photo) instance;
        final int indexOfmUrl = columnsList.indexOf("mUrl");
        typedInstance.mUrl = cursor.getString(indexOfmUrl);
        final int indexOfstate = columnsList.indexOf("state");
        typedInstance.state = cursor.getInt(indexOfstate);
        final int indexOfintim = columnsList.indexOf("intim");
        typedInstance.intim = cursor.getInt(indexOfintim);
        final int indexOfalbum = columnsList.indexOf("album");
        // This mirrors the two write paths. A serialized album is rebuilt by ModelHelper,
        // otherwise ModelHelper.getModel resolves the stored album id.
        if(ModelHelper.isSerializable(ru.zendavex.data.Album.class)) {
            typedInstance.album = (ru.zendavex.data.Album)ModelHelper.getSerializable(cursor, ru.zendavex.data.Album.class, indexOfalbum);
        } else {
            typedInstance.album = ModelHelper.getModel(cursor, ru.zendavex.data.Album.class, indexOfalbum);
        }
        // This id is an ordinary column of the photo table. The row key is the separate _id column
        // declared on Photo's table.
        final int indexOfid = columnsList.indexOf("id");
        typedInstance.id = cursor.getInt(indexOfid);
        final int indexOfname = columnsList.indexOf("name");
        typedInstance.name = cursor.getString(indexOfname);
    }

    public void fillContentValues(Model instance, ContentValues toStoreValues) {
        if(superModelFiller != null) {
            superModelFiller.fillContentValues(instance, toStoreValues);
        }
        final ru.zendavex.data.Photo typedInstance = (ru.zendavex.data.Photo) instance;
        // Null strings and a null album are written as explicit NULLs, so an update clears them.
        if(typedInstance.mUrl != null) {
            toStoreValues.put("mUrl", typedInstance.mUrl.toString());
        } else {
            toStoreValues.putNull("mUrl");
        }
        toStoreValues.put("state", typedInstance.state);
        toStoreValues.put("intim", typedInstance.intim);

        if(typedInstance.album != null) {
            if(ModelHelper.isSerializable(ru.zendavex.data.Album.class)) {
                ModelHelper.setSerializable(toStoreValues, ru.zendavex.data.Album.class, typedInstance.album, "album");
            } else {
            toStoreValues.put("album", typedInstance.album.getId());
            }
        } else {
            toStoreValues.putNull("album");
        }

        toStoreValues.put("id", typedInstance.id);
        if(typedInstance.name != null) {
            toStoreValues.put("name", typedInstance.name.toString());
        } else {
            toStoreValues.putNull("name");
        }
    }

    /**
     * indexesCache maps each column name to its parameter position and must contain every column
     * bound below. A missing name fails when intValue() is called.
     */
    public void bindStatement(Model instance, SQLiteStatement preparedInsertStatement, Map<String,  Integer> indexesCache) {
        if(superModelFiller != null) {
            superModelFiller.bindStatement(instance, preparedInsertStatement, indexesCache);
        }
        final ru.zendavex.data.Photo typedInstance = (ru.zendavex.data.Photo) instance;
        // A null mUrl, album or name is not bound here at all, whereas fillContentValues puts an
        // explicit NULL.
        if(typedInstance.mUrl != null) {
        	final int indexOfmUrl = indexesCache.get("mUrl").intValue();
            preparedInsertStatement.bindString(indexOfmUrl, typedInstance.mUrl.toString());
        } 

        final int indexOfstate = indexesCache.get("state").intValue();
        // state and intim are ints bound through bindLong, which widens them to long without loss.
        preparedInsertStatement.bindLong(indexOfstate, typedInstance.state);
        final int indexOfintim = indexesCache.get("intim").intValue();
        preparedInsertStatement.bindLong(indexOfintim, typedInstance.intim);

        if(typedInstance.album != null) {
            if(ModelHelper.isSerializable(ru.zendavex.data.Album.class)) {
                ModelHelper.setSerializable(preparedInsertStatement, indexesCache, ru.zendavex.data.Album.class, typedInstance.album, "album");
            } else {
                final int indexOfalbum = indexesCache.get("album").intValue();
                preparedInsertStatement.bindLong(indexOfalbum, typedInstance.album.getId());
            }
        }
        
        final int indexOfid = indexesCache.get("id").intValue();
        preparedInsertStatement.bindLong(indexOfid, typedInstance.id);
        if(typedInstance.name != null) {
            final int indexOfname = indexesCache.get("name").intValue();
            preparedInsertStatement.bindString(indexOfname, typedInstance.name.toString());
        } 

    }
}
