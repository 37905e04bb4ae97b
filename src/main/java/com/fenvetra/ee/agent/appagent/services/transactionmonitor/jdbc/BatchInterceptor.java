/*
 * Interceptor that does all its work after the intercepted call returns. The begin hook keeps no
 * state. The end hook passes the invoked statement to JdbcTransactionContext.onExit only when the
 * call completed without throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Statement.clearBatch: drops the batch (and binds) kept for the statement.
 */
public class BatchInterceptor extends AbstractBciInterceptor {
    /**
     * The id is the ordinal of an enum constant in the registry, so it follows that enum's
     * declaration order.
     */
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementBindInterceptor.ordinal();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params,
                                   Throwable thrown, Object returnValue, int siteId) {
        // Skipped when the call threw, so a failed call reaches no context method.
        if (thrown == null) {
            JdbcTransactionContext.onExit(invokedObject);
        }
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getDescription() {
        return "Statement.clearBatch: drops the batch (and binds) kept for the statement.";
    }
}
