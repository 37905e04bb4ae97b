package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Which exit calls a transaction tracks, by exit-point type: the monitor's policy comes from its settings
 * ({@code TransactionMonitor.getTransactionPolicy()}), and an entry point applies the same to its transactions.
 */
public interface TransactionPolicy {

    /** Exit calls of this type are not tracked at all. */
    boolean isSuppressed(TransactionExitPointType type);

    /** Exit calls of this type are tracked only inside a snapshot, and their time is not counted. */
    boolean isDeferred(TransactionExitPointType type);

    /** Deferred exit calls of this type are not tracked even in a snapshot when made directly by the entry point. */
    boolean isPropagationForced(TransactionExitPointType type);

    /** This exit call stays out of the snapshot's call graph. */
    boolean isRecordSuppressed(TransactionExitPointType type, TransactionRecord record);
}
