/*
 * Builds an immutable snapshot of an ended transaction through create, which picks the name, sums
 * the calls and notes whether a caller exit was involved; the getters only read the final fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

/** The outcome of an ended transaction in a few numbers, kept on the transaction for end-user monitoring. */
public final class TransactionSummary {

    private final String businessTransactionName;
    private final String guid;
    /**
     * Taken from getRunTime at creation, so it stays fixed even if the transaction later changes.
     */
    private final long durationMs;
    private final int exitCalls;
    private final boolean error;
    private final boolean fromCallerEntry;

    private TransactionSummary(String businessTransactionName, String guid, long durationMs, int exitCalls,
                               boolean error, boolean fromCallerEntry) {
        this.businessTransactionName = businessTransactionName;
        this.guid = guid;
        this.durationMs = durationMs;
        this.exitCalls = exitCalls;
        this.error = error;
        this.fromCallerEntry = fromCallerEntry;
    }

    public static TransactionSummary create(TransactionContext5 transaction, TransactionContext4 callerExit,
                                            BusinessTransaction2 bt) {
        // The business transaction's name wins when given, else the transaction's own. Exit calls
        // add getExitCallCount and the size of getCalls, so 3 and 2 give 5. fromCallerEntry is
        // true whenever callerExit is non-null.
        return new TransactionSummary(bt != null ? bt.getName() : transaction.getTransactionName(),
                transaction.getGuid(), transaction.getRunTime(), transaction.getExitCallCount() + transaction.getCalls().size(),
                transaction.hasErrors(), callerExit != null);
    }

    public String getBusinessTransactionName() {
        return businessTransactionName;
    }

    public String getGuid() {
        return guid;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getExitCalls() {
        return exitCalls;
    }

    public boolean isError() {
        return error;
    }

    public boolean isFromCallerEntry() {
        return fromCallerEntry;
    }
}
