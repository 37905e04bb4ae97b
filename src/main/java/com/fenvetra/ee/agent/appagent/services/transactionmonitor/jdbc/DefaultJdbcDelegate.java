/*
 * Implements JdbcDelegate by forwarding every per-statement call to the calling thread's
 * StatementCache, obtained through getOrCreateState, so entries made on one thread are seen only
 * by that thread. The isTx flags are ignored. clearAll and register both clear the cache.
 * createContext returns this same instance, so one delegate keeps serving.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalHolder;

/**
 * The default statement store: one {@link StatementCache} per thread.
 */
public class DefaultJdbcDelegate extends AbstractJdbcStateHolder {

    public DefaultJdbcDelegate() {
        // Starts with a new, empty thread-local holder; the second constructor lets a caller pass
        // in an existing one.
        this(new ThreadLocalHolder<StatementCache>());
    }

    public DefaultJdbcDelegate(ThreadLocalHolder<StatementCache> sessionCache) {
        super(sessionCache);
    }

    public void trackName(Object statement, String sql, boolean isTx) {
        getOrCreateState().putSql(statement, sql);
    }

    public void untrack(Object statement, boolean isTx) {
        getOrCreateState().remove(statement);
    }

    public String getSqlText(Object statement) {
        return getOrCreateState().getSql(statement);
    }

    public void setParameter(Object statement, Integer position, Object value) {
        getOrCreateState().setBindValue(statement, position, value);
    }

    public void remove(Object statement) {
        getOrCreateState().removeBindValues(statement);
    }

    public Object[] getParameters(Object statement) {
        return getOrCreateState().getBindValues(statement);
    }

    public void setSql(Object statement, String sql) {
        getOrCreateState().addBatch(statement, sql);
    }

    /**
     * Despite its name, clear hands the statement to flushBatch, while reset is the method that
     * removes the batch.
     */
    public void clear(Object statement) {
        getOrCreateState().flushBatch(statement);
    }

    public void reset(Object statement) {
        getOrCreateState().removeBatch(statement);
    }

    public StatementStats getState(Object statement) {
        return getOrCreateState().getBatch(statement);
    }

    public void clearAll() {
        clearCache();
    }

    public void untrackThread(Thread thread) {
        cleanupThread(thread);
    }

    public void finish() {
        flushState();
    }

    public JdbcDelegate createContext() {
        return this;
    }

    public boolean isSupported() {
        return true;
    }

    public void register() {
        clearCache();
    }
}
