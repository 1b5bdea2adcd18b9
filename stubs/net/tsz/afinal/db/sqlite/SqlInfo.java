// Stand-in for the afinal library (net.tsz.afinal): a SQL statement with its '?' arguments in order.
package net.tsz.afinal.db.sqlite;

import java.util.List;

public class SqlInfo {
    private final String sql;
    private final List<Object> bindArgs;

    public SqlInfo(String sql, List<Object> bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getBindArgsAsArray() {
        // A null list throws here, where afinal returns null.
        return bindArgs.toArray();
    }
}
