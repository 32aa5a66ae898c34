/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): start of an UPDATE chain,
 * new Update(Model.class).set("col = ?", value).where(...).execute().
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.TableInfo;

public final class Update {

    private final String mTableName;

    public Update(Class<? extends Model> table) {
        mTableName = TableInfo.get(table).getTableName();
    }

    public Set set(String set, Object... args) {
        return new Set(mTableName, set, args);
    }
}
