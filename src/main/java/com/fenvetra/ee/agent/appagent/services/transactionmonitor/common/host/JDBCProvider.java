/*
 * Fixed set of database vendor constants. The vendor name is the constant's own name; for example,
 * SQL_SERVER reports as SQL_SERVER.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host;

/**
 * The database vendors the JDBC backend naming tells apart by URL prefix (jdbc.FlushCounter), OTHER for the rest.
 * The vendor is the display name used in backend names; the connection classes are the driver classes whose URL
 * accessor jdbc.FlushCounter looks up (none are named here: those names are hidden in the callers).
 */
public enum JDBCProvider {
    ORACLE, MYSQL, DB2, DERBY, SQL_SERVER, SYBASE, POINTBASE, POSTGRES, JNET_SQL_SERVER, JTDS_SQL_SERVER, ADVANTAGE,
    INFORMIX, OTHER;

    /**
     * Always empty; getConnectionClassName returns a clone, so callers never share or alter this
     * array and every constant returns a new empty array.
     */
    private final String[] connectionClassNames = new String[0];

    public String getVendor() {
        return name();
    }

    public String[] getConnectionClassName() {
        return connectionClassNames.clone();
    }
}
