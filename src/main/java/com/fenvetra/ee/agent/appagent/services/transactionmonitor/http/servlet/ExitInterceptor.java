/*
 * Keeps no fields: the begin hook passes its decision to the end hook through the begin state, so
 * calls on different threads never share it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/**
 * The servlet monitor's system rule: bound on the servlet's service method (ServletTransactionMonitor.addSystemRules),
 * it clears the thread's servlet request when the outermost call returns, so that a pooled thread starts its next
 * request without the last one's data.
 */
public class ExitInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        TransactionContext3 context = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
        // TRUE when no request data was on the thread at entry, so data set during this call
        // belongs to it; a nested service call finds that data set and answers FALSE.
        return context.getRequestData() == null ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        if (Boolean.TRUE.equals(beginState)) {
            TransactionMonitorService3.getTransactionMonitor().getThreadContext().setRequestData(null);
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Without this the end hook would not run, and the thread's request data would never be
        // cleared.
        return true;
    }
}
