/*
 * After an intercepted call finishes without throwing, picks one of two context calls by its first
 * argument. With a String, the invoked statement and the trimmed string go to
 * JdbcTransactionContext.dispatch. Otherwise, as for a call with no arguments, only the statement
 * goes to onEnter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Statement.addBatch(sql) and PreparedStatement.addBatch(): adds the SQL (with the current binds) to the statement's batch.
 */
public class StatementInterceptor2 extends AbstractBciInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JdbcStatementIdInterceptor.ordinal();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params,
                                   Throwable thrown, Object returnValue, int siteId) {
        // A call that threw reaches neither context method.
        if (thrown != null) {
            return;
        }
        // A null first argument fails the instanceof test and falls to onEnter, like a call with
        // no arguments.
        if (params != null && params.length > 0 && params[0] instanceof String) {
            JdbcTransactionContext.dispatch(invokedObject, ((String) params[0]).trim());
        } else {
            JdbcTransactionContext.onEnter(invokedObject);
        }
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getDescription() {
        return "Statement.addBatch(sql) and PreparedStatement.addBatch(): adds the SQL (with the current binds) to the statement's batch.";
    }
}
