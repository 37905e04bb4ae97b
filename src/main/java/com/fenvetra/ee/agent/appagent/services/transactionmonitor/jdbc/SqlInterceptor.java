/*
 * After a statement-creating call returns normally, passes the returned object and its trimmed
 * first argument to JdbcTransactionContext.dispatchEvent, with true as the third argument. Calls
 * whose first argument is not a String, or that return null, are skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Connection.prepareStatement/prepareCall: remembers the SQL of the statement handed out.
 */
public class SqlInterceptor extends AbstractBciInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JdbcPreparedStatementIdInterceptor.ordinal();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params,
                                   Throwable thrown, Object returnValue, int siteId) {
        // The guards cover no arguments, a null first argument and a null result; e.g.
        // prepareStatement("  select 1 ") is passed on as "select 1".
        if (thrown == null && returnValue != null && params != null && params.length > 0 && params[0] instanceof String) {
            JdbcTransactionContext.dispatchEvent(returnValue, ((String) params[0]).trim(), true);
        }
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // Required so the created statement arrives as returnValue.
        return true;
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getDescription() {
        return "Connection.prepareStatement/prepareCall: remembers the SQL of the statement handed out.";
    }
}
