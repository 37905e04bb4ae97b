package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Keeps the exit calls a running transaction makes: registers each call's record, adds the calls a snapshot shows,
 * and lets go of them when the transaction or its asynchronous hand-off ends.
 */
public interface ExitCallMonitor {

    /** An exit call starts in the transaction. */
    void register(TransactionContext5 transaction, TransactionExitPointType type, TransactionRecord record);

    /** An exit call ended and is shown in the transaction's snapshot. */
    void recordSnapshotCall(TransactionContext5 transaction, SnapshotExitCall call, TransactionExitPointType type,
                            TransactionRecord record);

    /** The transaction's pending exit calls are dropped. */
    void clear(TransactionContext5 transaction);

    /** The asynchronous hand-off of a transaction has ended. */
    void release(ExitCallContext2 context);

    /** The time in milliseconds above which an exit call is slow. */
    int getSlowThreshold();
}
