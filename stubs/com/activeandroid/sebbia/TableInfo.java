/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): the table of one model class.
 * It is built from @Table and the @Column fields of the class and its superclasses (so User and
 * OtherUser get AbstractUser's columns), and created in the database the first time it is asked for.
 * The model's filler is found by name: <ModelClass>$$ActiveAndroidModelFiller in the model's package.
 */
package com.activeandroid.sebbia;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    private static final String FILLER_SUFFIX = "$$ActiveAndroidModelFiller";
    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();

    private final String mTableName;
    private final String mIdName;
    private final ModelFiller mFiller;

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        mTableName = table.name();
        mIdName = table.id();
        mFiller = fillerFor(type);
        if (mFiller == null) {
            throw new IllegalStateException("no " + FILLER_SUFFIX + " for " + type.getName());
        }
    }

    /** The table of a model class; creates it (and the tables it refers to) on first use. */
    public static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = TABLES.get(type);
        if (info == null) {
            SQLiteDatabase db = ActiveAndroid.getDatabase();
            info = new TableInfo(type);
            // Registered before the CREATE, which first asks for the tables it refers to.
            TABLES.put(type, info);
            info.create(type, db);
        }
        return info;
    }

    static synchronized void reset() {
        TABLES.clear();
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    public ModelFiller getFiller() {
        return mFiller;
    }

    private static ModelFiller fillerFor(Class<?> type) {
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            Class<?> fillerClass;
            try {
                fillerClass = Class.forName(c.getName() + FILLER_SUFFIX, true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                ModelFiller filler = (ModelFiller) fillerClass.getDeclaredConstructor().newInstance();
                filler.superModelFiller = fillerFor(c.getSuperclass());
                return filler;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + fillerClass.getName(), e);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void create(Class<? extends Model> type, SQLiteDatabase db) {
        List<String> definitions = new ArrayList<>();
        definitions.add(quote(mIdName) + " INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> uniqueGroups = new LinkedHashMap<>();
        Map<String, Column.ConflictAction> groupConflicts = new HashMap<>();
        List<String> indexed = new ArrayList<>();

        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                String name = column.name().isEmpty() ? field.getName() : column.name();
                Class<?> fieldType = field.getType();
                // int, long, boolean and model references (row ids) are INTEGER. Typed columns
                // matter: a where-argument given as a string still matches an INTEGER column.
                StringBuilder definition = new StringBuilder(quote(name))
                        .append(fieldType == String.class ? " TEXT" : " INTEGER");
                if (column.unique()) {
                    definition.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
                }
                if (Model.class.isAssignableFrom(fieldType)) {
                    TableInfo parent = get((Class<? extends Model>) fieldType);
                    definition.append(" REFERENCES ").append(quote(parent.mTableName))
                            .append('(').append(quote(parent.mIdName)).append(") ON DELETE ")
                            .append(column.onDelete().name().replace('_', ' '));
                }
                definitions.add(definition.toString());

                String[] groups = column.uniqueGroups();
                Column.ConflictAction[] conflicts = column.onUniqueConflicts();
                for (int i = 0; i < groups.length; i++) {
                    if (!uniqueGroups.containsKey(groups[i])) {
                        uniqueGroups.put(groups[i], new ArrayList<String>());
                    }
                    uniqueGroups.get(groups[i]).add(quote(name));
                    if (i < conflicts.length) {
                        groupConflicts.put(groups[i], conflicts[i]);
                    }
                }
                if (column.index()) {
                    indexed.add(name);
                }
            }
        }
        for (Map.Entry<String, List<String>> group : uniqueGroups.entrySet()) {
            Column.ConflictAction conflict = groupConflicts.get(group.getKey());
            definitions.add("UNIQUE (" + TextUtils.join(", ", group.getValue()) + ") ON CONFLICT "
                    + (conflict != null ? conflict : Column.ConflictAction.FAIL).name());
        }

        execSQL(db, "CREATE TABLE IF NOT EXISTS " + quote(mTableName)
                + " (" + TextUtils.join(", ", definitions) + ")");
        for (String column : indexed) {
            execSQL(db, "CREATE INDEX IF NOT EXISTS " + quote("index_" + mTableName + "_" + column)
                    + " ON " + quote(mTableName) + " (" + quote(column) + ")");
        }
    }

    private static void execSQL(SQLiteDatabase db, String sql) {
        ActiveAndroid.log(sql);
        db.execSQL(sql);
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
