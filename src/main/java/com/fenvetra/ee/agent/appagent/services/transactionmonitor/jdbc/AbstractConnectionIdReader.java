/*
 * Works in two steps. getReader picks the reader by the connection's exact class name, then
 * getConnectionId turns a statement into its connection and asks the subclass for the id, mapping
 * every failure to 0. Subclasses only name their class and read the raw id, using parseId to
 * normalise it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads the database session id of a connection, one reader per driver connection class
 * ({@link #getTypeName()}); connections of other classes get the reader that reports no id.
 */
public abstract class AbstractConnectionIdReader {
    private static final Logger LOG = Logger.getLogger(AbstractConnectionIdReader.class);
    /**
     * Matched by exact class name equality, so a subclass or a proxy of a listed driver class gets
     * NO_ID.
     */
    private static final AbstractConnectionIdReader[] READERS = {
            new ConnectionIdReader(), new SessionIdReader(), new ConnectionIdFetcher(), new QueryRowCountProbe()
    };
    /**
     * One shared instance for every unmatched connection, a null argument included.
     */
    private static final AbstractConnectionIdReader NO_ID = new ConstantRowCountProbe();

    /** The reader for the connection of a statement or connection. */
    public static AbstractConnectionIdReader getReader(Object statementOrConnection) {
        Connection connection = toConnection(statementOrConnection);
        if (connection != null) {
            String className = connection.getClass().getName();
            for (AbstractConnectionIdReader reader : READERS) {
                if (className.equals(reader.getTypeName())) {
                    return reader;
                }
            }
        }
        return NO_ID;
    }

    /** The session id of the connection of a statement or connection; 0 when it can't be read. */
    public long getConnectionId(Object statementOrConnection) {
        Connection connection = toConnection(statementOrConnection);
        // An argument that is neither a statement nor a connection, or a statement whose
        // connection couldn't be fetched, gives 0 without calling the subclass.
        if (connection == null) {
            return 0L;
        }
        try {
            return readSessionId(connection);
        } catch (ReflectionException2 e) {
            // Logged only when debug is on and the exception isn't flagged as suppressed; the id
            // is 0 either way.
            if (!e.isSuppressed() && LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            return 0L;
        }
    }

    /** A session id held as a number or as its text; 0 for anything else. */
    protected long parseId(Object value) {
        // Integer 42 gives 42, Double 3.9 gives 3 because longValue truncates, the text " 1234 "
        // gives 1234 after trimming, and "abc" or null gives 0.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    protected abstract long readSessionId(Connection connection) throws ReflectionException2;

    /** The connection class this reader applies to. */
    protected abstract String getTypeName();

    private static Connection toConnection(Object statementOrConnection) {
        try {
            if (statementOrConnection instanceof Statement) {
                return ((Statement) statementOrConnection).getConnection();
            }
        } catch (SQLException e) {
            // A statement whose getConnection throws, as JDBC does for a closed statement, yields
            // null.
            return null;
        }
        return statementOrConnection instanceof Connection ? (Connection) statementOrConnection : null;
    }
}
