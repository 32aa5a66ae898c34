/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): a small ORM over Android's own
 * SQLite. This class holds the database: app.Application opens it when the app starts, tables are
 * created for the classes named in the manifest meta-data AA_MODELS, and any other model's table
 * the first time the model is used (TableInfo).
 */
package com.activeandroid.sebbia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public final class ActiveAndroid {

    private static final String TAG = "ActiveAndroid";
    /**
     * The name and version are fixed here, whereas ActiveAndroid reads AA_DB_NAME and
     * AA_DB_VERSION from the manifest meta-data.
     */
    private static final String DATABASE_NAME = "Application.db";
    private static final int DATABASE_VERSION = 1;
    private static final String MODELS_META_DATA = "AA_MODELS";

    private static volatile SQLiteOpenHelper sHelper;
    private static volatile boolean sLoggingEnabled;

    private ActiveAndroid() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    /** Opens the database and creates the tables of the models listed in AA_MODELS. */
    public static synchronized void initialize(Context context) {
        // Calling initialize again closes and reopens the database here, whereas ActiveAndroid
        // keeps its first initialization and ignores later calls.
        if (sHelper != null) {
            sHelper.close();
        }
        // A new database has none of the tables an earlier one had.
        TableInfo.reset();
        sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // Without this the ON DELETE CASCADE of the foreign keys does nothing.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sHelper.getWritableDatabase();
        for (String name : modelNames(context)) {
            try {
                TableInfo.get(Class.forName(name).asSubclass(Model.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(MODELS_META_DATA + " names an unknown class: " + name, e);
            }
        }
    }

    public static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper helper = sHelper;
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return helper.getWritableDatabase();
    }

    /** Logs a statement when logging is on; used by the query classes. */
    public static void log(String sql) {
        if (sLoggingEnabled) {
            Log.v(TAG, sql);
        }
    }

    private static String[] modelNames(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String models = metaData != null ? metaData.getString(MODELS_META_DATA) : null;
            if (TextUtils.isEmpty(models)) {
                return new String[0];
            }
            String[] names = models.split(",");
            for (int i = 0; i < names.length; i++) {
                names[i] = names[i].trim();
            }
            return names;
        } catch (PackageManager.NameNotFoundException e) {
            return new String[0];
        }
    }
}
