/*
 * Contract for the per-statement store behind the JDBC interceptors: SQL by statement, bind values
 * by position, batches, and cleanup per thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalHolder;

/**
 * Keeps the SQL, bind values and batches of the statements in use, for the JDBC interceptors
 * (reached through {@link JdbcTransactionContext}).
 */
public interface JdbcDelegate {
    /** Remembers the SQL a statement was prepared with. */
    void trackName(Object statement, String sql, boolean isTx);

    void untrack(Object statement, boolean isTx);

    String getSqlText(Object statement);

    void setParameter(Object statement, Integer position, Object value);

    /** Drops the bind values of a statement. */
    void remove(Object statement);

    Object[] getParameters(Object statement);

    /** Adds a statement's SQL to its batch. */
    void setSql(Object statement, String sql);

    /** Adds the prepared SQL with the current bind values to the statement's batch. */
    void clear(Object statement);

    /** Forgets the batch (and binds) of a statement once it was executed. */
    void reset(Object statement);

    /**
     * In DefaultJdbcDelegate this is the statement's batch, as returned by
     * StatementCache.getBatch.
     */
    StatementStats getState(Object statement);

    void clearAll();

    void untrackThread(Thread thread);

    /** The transaction of the current thread ended. */
    void finish();

    /** The delegate to use from now on. */
    JdbcDelegate createContext();

    /**
     * DefaultJdbcDelegate always answers true.
     */
    boolean isSupported();

    void register();

    /**
     * The thread-local holder of StatementCache instances the delegate works on;
     * DefaultJdbcDelegate inherits it from AbstractJdbcStateHolder.
     */
    ThreadLocalHolder<StatementCache> getCache();
}
