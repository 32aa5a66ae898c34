/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): the table part of a Select or
 * Delete chain. The clauses go into the SQL in SQL order (WHERE, ORDER BY, LIMIT) whatever order
 * they were called in.
 */
package com.activeandroid.sebbia.query;

import android.database.Cursor;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final boolean mDelete;
    private String mWhere;
    private final List<Object> mArguments = new ArrayList<>();
    private String mOrderBy;
    private Integer mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mTableName = TableInfo.get(type).getTableName();
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        Collections.addAll(mArguments, args);
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /** Select: the rows found, in a list the caller may change. Delete: deletes them (empty list). */
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            Sql.execute("DELETE FROM " + mTableName + whereClause(), mArguments.toArray());
            return new ArrayList<>();
        }
        return Sql.load(mType, selectSql(mLimit), mArguments.toArray());
    }

    /** The first row found, or null. */
    public <T extends Model> T executeSingle() {
        List<T> models = Sql.load(mType, selectSql(1), mArguments.toArray());
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        Cursor cursor = Sql.query("SELECT COUNT(*) FROM " + mTableName + whereClause(), mArguments.toArray());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String selectSql(Integer limit) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(mTableName).append(whereClause());
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    private String whereClause() {
        return mWhere != null ? " WHERE " + mWhere : "";
    }
}
