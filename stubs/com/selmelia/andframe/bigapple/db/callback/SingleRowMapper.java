// Stand-in replacement for the maker's bigapple library: maps the first row of a query.
package com.selmelia.andframe.bigapple.db.callback;

import android.database.Cursor;

import java.sql.SQLException;

public interface SingleRowMapper<T> {

    T mapRow(Cursor cursor) throws SQLException;
}
