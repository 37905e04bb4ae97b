/*
 * The constructor copies the error records of the transaction's previous state one by one and
 * takes over its exit-call properties and counter. A new counter is built only when none came
 * across.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/**
 * The state of a transaction that goes on asynchronously (begun timer-only by the demarcator): what its state held so
 * far, and the counter of its asynchronous processing time, running from the transaction's start.
 */
public class AsyncTransactionState extends TransactionState {

    public AsyncTransactionState(TransactionContext5 transaction) {
        // Null when the transaction had no state yet; the new state then starts with no errors or
        // exit-call properties.
        TransactionState previous = transaction.getTransactionState();
        if (previous != null) {
            for (ErrorRecord error : previous.getErrorInfo().getErrorRecords()) {
                getErrorInfo().add(error);
            }
            setExitCallProperties(previous.getExitCallProperties());
            // The previous counter is passed over as it is, so a transaction that becomes
            // asynchronous a second time keeps its first counter and start time.
            setAsyncCounter(previous.getAsyncCounter());
        }
        // Reached with a null counter either when there was no previous state or when it had no
        // counter.
        if (getAsyncCounter() == null) {
            setAsyncCounter(new AsyncProcessingTimeCounter(transaction.getStartTime(), transaction.getTransactionName(),
                    TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel()));
        }
    }
}
