/*
 * Returns the name of the transaction the monitor reports as current on the calling thread, or
 * null when there is none.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/** The name an HTTP status is counted under while a transaction runs on the thread: the transaction's name. */
final class ExitStatusResolver {

    private ExitStatusResolver() {
    }

    static String getCurrentExitName() {
        TransactionContext5 transaction = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        // Null outside a transaction, so callers must expect a missing name.
        return transaction == null ? null : transaction.getTransactionName();
    }
}
