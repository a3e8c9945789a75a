// Stand-in replacement for the maker's bigapple library: maps each row of a list query.
package com.selmelia.andframe.bigapple.db.callback;

import android.database.Cursor;

import java.sql.SQLException;

public interface MultiRowMapper<T> {

    T mapRow(Cursor cursor, int rowNum) throws SQLException;
}
