/*
 * Runnable that walks the SQL, bind and batch maps of one StatementCache. It removes every entry
 * whose key is a Statement that reports itself closed; keys of other types stay.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

/**
 * Drops from a shared statement cache the SQL, binds and batches of statements that were closed.
 */
class CacheSweepTask implements Runnable {
    private final StatementCache cache;

    CacheSweepTask(StatementCache cache) {
        this.cache = cache;
    }

    public void run() {
        sweep(StatementCache.getSqlMap(cache));
        sweep(StatementCache.getBindMap(cache));
        sweep(StatementCache.getBatchMap(cache));
    }

    private static void sweep(Map<?, ?> map) {
        for (Iterator<?> it = map.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            if (key instanceof Statement && isClosed((Statement) key)) {
                // Removing through the key-set iterator drops the whole map entry without
                // modifying the map outside its own iteration.
                it.remove();
            }
        }
    }

    private static boolean isClosed(Statement statement) {
        try {
            return statement.isClosed();
        } catch (SQLException | AbstractMethodError e) {
            // An SQLException, or a driver without isClosed (AbstractMethodError), counts as open,
            // so that entry is kept.
            return false;
        }
    }
}
