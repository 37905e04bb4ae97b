/*
 * Defines how network calls reach a transaction: one entry call at a time, the thread's recorded
 * calls in bulk, or a whole collection copied onto a record and a snapshot exit call. The last
 * step comes in two forms, keyed by a transaction context or by a snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Collection;

/** Hands the network calls {@link NetworkReporter} collects to the transaction and its snapshot. */
public interface NetworkDispatcher {

    /** The call that brought the transaction in. */
    void processCall(NetworkCall call, TransactionContext5 transaction);

    /** The calls recorded on the thread while the transaction ran. */
    void processRecordedCalls(TransactionContext5 transaction);

    void addToSnapshot(Collection<NetworkCall> calls, TransactionRecord record, SnapshotExitCall exitCall,
                       TransactionContext5 context);

    void addToSnapshot(Collection<NetworkCall> calls, TransactionRecord record, SnapshotExitCall exitCall,
                       Snapshot context);
}
