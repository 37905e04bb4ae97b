/*
 * Interceptor that acts after the call returns. When the intercepted method completed normally and
 * returned a ResultSet, it passes that result set, with the class and method names, to
 * JdbcCallTracker.beginCall. Nothing is kept between the begin and end hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

import java.sql.ResultSet;

/**
 * A statement method that hands out a result set: the iteration of that result set is tracked.
 */
public class ResultSetInterceptor extends AbstractBciInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCResultSetInterceptor.ordinal();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params,
                                   Throwable thrown, Object returnValue, int siteId) {
        if (thrown == null && returnValue instanceof ResultSet) {
            JdbcCallTracker.beginCall(returnValue, className, methodName);
        }
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getDescription() {
        return "A statement method that hands out a result set: the iteration of that result set is tracked.";
    }
}
