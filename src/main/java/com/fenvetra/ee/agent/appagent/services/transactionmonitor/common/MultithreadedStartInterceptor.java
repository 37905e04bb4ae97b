/*
 * Opens a POJO business transaction when an intercepted method begins. When that method returns,
 * the thread's current transaction is marked for a pending flush instead of being ended. The begin
 * call returns null whenever it starts nothing, and the end call acts only on a non-null begin
 * state. So a method that finds a transaction already running, or runs on a special thread, leaves
 * that transaction untouched. Both calls fetch the transaction monitor from
 * TransactionMonitorService3 each time rather than holding it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Starts a multithreaded transaction at a custom activity's method: a POJO business transaction begins there (unless
 * the thread already runs one) and, when the method returns, it is not ended but left pending, to be ended where
 * the activity says it ends ({@link MultithreadedEndInterceptor}) or when an activity loop comes round again.
 */
public class MultithreadedStartInterceptor extends PojoEntryPoint {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int siteId) {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        // Special threads and threads already inside a transaction are skipped; returning null
        // here is what makes the end call do nothing for this invocation.
        if (CustomActivityUtil.isSpecialThread() || monitor.getCurrentTransaction() != null) {
            return null;
        }
        // Passes no match rule and no name; the casts only fix the parameter types of the two null
        // arguments.
        monitor.beginTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO, (IMatchPointRule) null,
                (String) null);
        return toByte((byte) 1);
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // A null state means the begin call started nothing, so there is no transaction of its own
        // to keep open.
        if (beginState == null) {
            return;
        }
        TransactionContext5 transaction = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (transaction != null) {
            // If no current transaction is found, nothing is marked; otherwise the transaction is
            // left open past the method's end.
            transaction.setPendingFlush(true);
        }
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.MULTITHREADED_START;
    }

    @Override
    public String getName() {
        return "MultithreadedStartInterceptor";
    }

    @Override
    public String getDescription() {
        return "begins a transaction that outlives its method";
    }
}
