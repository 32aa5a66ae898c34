/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): helpers the generated fillers call.
 * No type serializers are registered, so a column holding another model always stores that model's
 * row id and the serializable branches of the fillers are never taken.
 */
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public final class ModelHelper {

    private ModelHelper() {
    }

    public static boolean isSerializable(Class<?> type) {
        return false;
    }

    public static <T> T getSerializable(Cursor cursor, Class<T> type, int columnIndex) {
        throw noSerializer(type);
    }

    /** The model whose row id is in the column, or null for NULL (and for an id no row has). */
    public static <T extends Model> T getModel(Cursor cursor, Class<T> type, int columnIndex) {
        if (cursor.isNull(columnIndex)) {
            return null;
        }
        return Model.load(type, cursor.getLong(columnIndex));
    }

    public static void setSerializable(ContentValues values, Class<?> type, Object value, String column) {
        throw noSerializer(type);
    }

    public static void setSerializable(SQLiteStatement statement, Map<String, Integer> columns, Class<?> type,
                                       Object value, String column) {
        throw noSerializer(type);
    }

    private static IllegalStateException noSerializer(Class<?> type) {
        return new IllegalStateException("no type serializer for " + type.getName());
    }
}
