/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): the SET and WHERE parts of an
 * Update chain. The SET arguments are bound before the WHERE arguments.
 */
package com.activeandroid.sebbia.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Set {

    private final String mTableName;
    private final String mSet;
    private String mWhere;
    private final List<Object> mArguments = new ArrayList<>();

    Set(String tableName, String set, Object[] args) {
        mTableName = tableName;
        mSet = set;
        Collections.addAll(mArguments, args);
    }

    public Set where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        Collections.addAll(mArguments, args);
        return this;
    }

    public void execute() {
        Sql.execute("UPDATE " + mTableName + " SET " + mSet + (mWhere != null ? " WHERE " + mWhere : ""),
                mArguments.toArray());
    }
}
