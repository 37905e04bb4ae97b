/*
 * Acts only at method end: the begin hook records nothing, and on return the end hook checks the
 * current thread's transaction. If that transaction is pending flush, the hook hands over to
 * PojoEntryPoint's end handling, which ends it the way its entry point would.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;

/**
 * Ends a multithreaded transaction ({@link MultithreadedStartInterceptor}) where a custom activity says it ends: when
 * the method returns, the thread's pending transaction is ended as its entry point would end it.
 */
public class MultithreadedEndInterceptor extends PojoEntryPoint {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int siteId) {
        // Returns no begin state; onMethodEndTracked builds the state it passes on itself.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // Threads that CustomActivityUtil marks as special are left untouched.
        if (CustomActivityUtil.isSpecialThread()) {
            return;
        }
        TransactionContext5 transaction = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        // When there is no current transaction, or it is not pending flush, the method return is
        // ignored.
        if (transaction != null && transaction.isPendingFlush()) {
            super.onMethodEndTracked(toByte((byte) 3), invokedObject, className, methodName, params, thrown,
                    returnValue, siteId);
        }
    }

    @Override
    public int getInterceptorId() {
        // The id registered for this interceptor class in FastInterceptorClassRegistry.
        return FastInterceptorClassRegistry.MULTITHREADED_END;
    }

    @Override
    public String getName() {
        return "MultithreadedEndInterceptor";
    }

    @Override
    public String getDescription() {
        return "ends the thread's pending multithreaded transaction";
    }
}
