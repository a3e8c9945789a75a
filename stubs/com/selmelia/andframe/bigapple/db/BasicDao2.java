// Stand-in replacement for the maker's bigapple library: DAO base on the app's one SQLite database.
package com.selmelia.andframe.bigapple.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selmelia.andframe.bigapple.db.callback.MapRowMapper;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO 基类. The database comes from the helper handed over once with {@link #setDatabaseHelper}.
 * A mapper's SQLException is logged; the query then returns what was mapped before it.
 */
public class BasicDao2 {

    private static final String TAG = "BasicDao2";

    private static volatile SQLiteOpenHelper databaseHelper;

    /** Hands over the helper of the app's database; every DAO works on it from then on. */
    public static void setDatabaseHelper(SQLiteOpenHelper helper) {
        databaseHelper = helper;
    }

    private static SQLiteDatabase getDatabase() {
        if (databaseHelper == null) {
            throw new IllegalStateException("BasicDao2.setDatabaseHelper has not been called");
        }
        return databaseHelper.getWritableDatabase();
    }

    /** Maps every row; the result is a mutable ArrayList, also when empty. */
    protected <T> List<T> query(String sql, String[] args, MultiRowMapper<T> mapper) {
        return mapRows(getDatabase().rawQuery(sql, args), mapper);
    }

    /** The SQLiteDatabase.query form; the result is a mutable ArrayList, also when empty. */
    protected <T> List<T> query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, MultiRowMapper<T> mapper) {
        return mapRows(getDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy),
                mapper);
    }

    /** Maps the first row, or returns null when there is none. */
    protected <T> T query(String sql, String[] args, SingleRowMapper<T> mapper) {
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? mapper.mapRow(cursor) : null;
        } catch (SQLException e) {
            Log.e(TAG, sql, e);
            return null;
        } finally {
            cursor.close();
        }
    }

    protected <K, V> Map<K, V> query(String sql, String[] args, MapRowMapper<K, V> mapper) {
        Map<K, V> map = new HashMap<K, V>();
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            for (int rowNum = 0; cursor.moveToNext(); rowNum++) {
                map.put(mapper.mapRowKey(cursor, rowNum), mapper.mapRowValue(cursor, rowNum));
            }
        } catch (SQLException e) {
            Log.e(TAG, sql, e);
        } finally {
            cursor.close();
        }
        return map;
    }

    private static <T> List<T> mapRows(Cursor cursor, MultiRowMapper<T> mapper) {
        List<T> list = new ArrayList<T>();
        try {
            for (int rowNum = 0; cursor.moveToNext(); rowNum++) {
                list.add(mapper.mapRow(cursor, rowNum));
            }
        } catch (SQLException e) {
            Log.e(TAG, "mapRow", e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Runs one UPDATE, DELETE or INSERT statement. */
    protected void update(String sql, Object[] bindArgs) {
        getDatabase().execSQL(sql, bindArgs);
    }

    /** Returns the number of rows changed. */
    protected int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    protected int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    protected long insert(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().insert(table, nullColumnHack, values);
    }

    /** Inserts all rows in one transaction. */
    protected void insertBatch(String table, String nullColumnHack, List<ContentValues> valuesList) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : valuesList) {
                db.insert(table, nullColumnHack, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Runs the statement once for each array of arguments, in one transaction. */
    protected void updateBatch(String sql, List<Object[]> bindArgsList) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (Object[] bindArgs : bindArgsList) {
                db.execSQL(sql, bindArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
