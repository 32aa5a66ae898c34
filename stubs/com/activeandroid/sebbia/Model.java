/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): base of the stored data classes.
 * A model's row id is kept here (not in a field named "id": Album, Photo and Event have a column
 * "id" of their own); null means the model has not been saved. The columns themselves are moved
 * by the model's generated filler (see TableInfo).
 */
package com.activeandroid.sebbia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.sebbia.query.Select;

import java.util.List;

public abstract class Model {

    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it when it has been saved before. Returns the row id. */
    public Long save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = new ContentValues();
        info.getFiller().fillContentValues(this, values);
        if (mId != null) {
            if (db.update(info.getTableName(), values, info.getIdName() + " = ?",
                    new String[]{mId.toString()}) > 0) {
                return mId;
            }
            // The row is gone (the tables were emptied): put it back under the same id, so the
            // rows that refer to it still do.
            values.put(info.getIdName(), mId);
        }
        long rowId = db.insert(info.getTableName(), null, values);
        mId = rowId != -1 ? rowId : null;
        return mId;
    }

    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.get(getClass());
        ActiveAndroid.getDatabase().delete(info.getTableName(), info.getIdName() + " = ?", new String[]{mId.toString()});
        mId = null;
    }

    /** The saved model with this row id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.get(type).getIdName() + " = ?", id).executeSingle();
    }

    /** The models of the given class whose column foreignKey points at this one. */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type)
                .where(TableInfo.get(type).getTableName() + "." + foreignKey + " = ?", getId())
                .execute();
    }

    /** Reads the row id and the columns of the cursor's current row; used by the query classes. */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = TableInfo.get(getClass());
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(info.getIdName()));
        info.getFiller().loadFromCursor(this, cursor);
    }
}
