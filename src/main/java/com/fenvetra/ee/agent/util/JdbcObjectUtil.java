/*
 * True for any object implementing one of the four JDBC interfaces, including subinterfaces such
 * as PreparedStatement; null gives false.
 */
package com.fenvetra.ee.agent.util;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Tells JDBC objects (connections, statements, result sets, data sources) from others.
 */
public final class JdbcObjectUtil {

    private JdbcObjectUtil() {
    }

    public static boolean isJdbc(Object o) {
        return o instanceof Connection || o instanceof Statement || o instanceof ResultSet || o instanceof DataSource;
    }
}
