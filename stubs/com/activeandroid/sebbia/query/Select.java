/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): start of a SELECT * chain,
 * new Select().from(Model.class).where(...).orderBy(...).limit(...).execute().
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
