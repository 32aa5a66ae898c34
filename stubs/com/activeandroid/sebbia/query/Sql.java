/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): runs the SQL the query classes
 * build. Arguments are bound as parameters: a Boolean as 1/0, a Model as its row id, a whole number
 * as an integer, null as NULL (which matches nothing), anything else as its string.
 */
package com.activeandroid.sebbia.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

final class Sql {

    private Sql() {
    }

    static Cursor query(String sql, final Object[] args) {
        ActiveAndroid.log(sql);
        // rawQuery only takes strings; the cursor factory gets the query before it runs and binds
        // the arguments with their own types.
        SQLiteDatabase.CursorFactory factory = (db, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        };
        return ActiveAndroid.getDatabase().rawQueryWithFactory(factory, sql, null, null);
    }

    /** The rows of a SELECT * on the model's table, as models. */
    @SuppressWarnings("unchecked")
    static <T extends Model> List<T> load(Class<? extends Model> type, String sql, Object[] args) {
        List<T> models = new ArrayList<>();
        Cursor cursor = query(sql, args);
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                model.loadFromCursor(cursor);
                models.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return models;
    }

    static void execute(String sql, Object[] args) {
        ActiveAndroid.log(sql);
        SQLiteStatement statement = ActiveAndroid.getDatabase().compileStatement(sql);
        try {
            bind(statement, args);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            } else if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1L : 0L;
            }
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }
}
