/*
 * Immutable holder of a statement's SQL, its type label and an optional map from bind position to
 * value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/**
 * What the SQL parser makes of one statement: the SQL to report (as given or normalized),
 * its statement type and the bind values, if any.
 */
public class ExitCallProperties {
    private final String sql;
    private final String type;
    private final Map<Integer, Object> binds;

    public ExitCallProperties(String sql, String type, Map<Integer, Object> binds) {
        this.sql = sql;
        this.type = type;
        this.binds = binds;
    }

    public String getSql() {
        return sql;
    }

    public String describe() {
        // Without binds, type T and SQL S give "T S"; with binds, the SQL is first passed through
        // SqlStatementParser.bindParameters together with the map.
        return binds == null ? type + " " + sql : type + " " + SqlStatementParser.bindParameters(sql, binds);
    }
}
