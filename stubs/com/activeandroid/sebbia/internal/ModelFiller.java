/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): base of the generated
 * <Model>$$ActiveAndroidModelFiller classes, which copy a model's columns between its fields and
 * the database. TableInfo finds a model's filler by name and chains it to its superclass's filler.
 */
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public abstract class ModelFiller {

    /** Filler of the nearest superclass that has one (AbstractUser's for User and OtherUser), or null. */
    public ModelFiller superModelFiller;

    public abstract void loadFromCursor(Model model, Cursor cursor);

    public abstract void fillContentValues(Model model, ContentValues values);

    public abstract void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columns);
}
