// Stand-in replacement for the maker's bigapple library: builds a WHERE clause and its arguments.
package com.selmelia.andframe.bigapple.db.helper;

import java.util.ArrayList;
import java.util.List;

public class SqlCreator {

    private final StringBuilder sql;
    private final List<String> args = new ArrayList<String>();
    private boolean hasWhere;
    private String orderBy = "";

    /**
     * @param baseSql  SQL without the conditions
     * @param hasWhere whether baseSql already holds a WHERE
     */
    public SqlCreator(String baseSql, boolean hasWhere) {
        this.sql = new StringBuilder(baseSql);
        this.hasWhere = hasWhere;
    }

    public void and(String clause, String arg, boolean include) {
        if (include) {
            and(clause, true);
            args.add(arg);
        }
    }

    public void and(String clause, boolean include) {
        if (include) {
            sql.append(hasWhere ? " AND " : " WHERE ").append(clause);
            hasWhere = true;
        }
    }

    public void orderByDesc(String column) {
        orderBy = " ORDER BY " + column + " DESC";
    }

    public String getSQL() {
        return sql + orderBy;
    }

    public String[] getArgs() {
        return args.toArray(new String[args.size()]);
    }
}
