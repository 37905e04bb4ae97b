/*
 * Singleton that returns the driver-level connection behind a given connection and caches, per
 * connection class, whether unwrapping worked. Classes known to ConnectionClassRegistry, and
 * classes already found not to unwrap, are returned unchanged. refresh empties the cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the driver's own connection behind a pooled or wrapped one (java.sql.Wrapper), so that the URL and
 * metadata are read from the driver. Connection classes the registry knows as the driver's are used as they are;
 * the per-class answers are dropped when a new class is registered.
 */
final class TransactionSnapshotManager {
    private static final TransactionSnapshotManager INSTANCE = new TransactionSnapshotManager();
    /**
     * TRUE means an earlier unwrap gave another object and FALSE means it did not; the map is
     * concurrent because the single instance is shared.
     */
    private final Map<Class<?>, Boolean> unwraps = new ConcurrentHashMap<Class<?>, Boolean>();

    static TransactionSnapshotManager getInstance() {
        return INSTANCE;
    }

    Connection wrap(Connection connection) {
        if (connection == null || ConnectionClassRegistry.getInstance().isRegistered(connection.getClass())) {
            return connection;
        }
        if (Boolean.FALSE.equals(unwraps.get(connection.getClass()))) {
            return connection;
        }
        try {
            // Classes cached as TRUE are unwrapped again on every call; only FALSE skips the
            // attempt.
            if (connection.isWrapperFor(Connection.class)) {
                Connection inner = connection.unwrap(Connection.class);
                // An unwrap that returns null, or the same object, counts as a failure and is
                // cached as FALSE below.
                if (inner != null && inner != connection) {
                    unwraps.put(connection.getClass(), Boolean.TRUE);
                    return inner;
                }
            }
        } catch (SQLException | AbstractMethodError e) {
            // an old driver or a pool that doesn't unwrap
        }
        unwraps.put(connection.getClass(), Boolean.FALSE);
        return connection;
    }

    void refresh() {
        unwraps.clear();
    }
}
