/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): start of a DELETE chain,
 * new Delete().from(Model.class).where(...).execute().
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
