/*
 * Contract between the agent's transaction monitor and the snapshot service over the whole life of
 * a snapshot. Exit-call sites are registered first, so later calls of those classes or names can
 * be recorded as exit calls. During a request, ended exit calls and hotspots are added to its
 * snapshot, and a stalled or slow request can send a segment from its thread. At the end, the
 * snapshot is either finished late for a policy that asks for it or ended for upload. Snapshot
 * taking can be switched off and on as a whole.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The snapshot service as the kernel and the transaction monitor see it (SnapshotService): found in the service
 * map by this type; the monitor registers exit-call sites with it and hands it the transactions that may take
 * a snapshot.
 */
public interface SnapshotManager extends AgentService {

    /** Marks calls of this class (or name) as exit calls of the type, named as managed says. */
    void registerCallType(String callInfo, CallType callType, String managed);

    /**
     * Registers callInfo as an exit call of callType like registerCallType, but without a managed
     * name.
     */
    void registerNamedExitCall(String callInfo, CallType callType);

    /** Whether calls of this class (or name) already have their call type (jms: a listener is registered once). */
    boolean isExitCallRegistered(String callInfo);

    /** Takes a snapshot at the end of a transaction that did not take one but whose policy asks for it. */
    void finishSnapshot(TransactionContext5 transaction, long startTime);

    /** Ends the transaction's snapshot; it is uploaded once complete. */
    void endSnapshot(TransactionContext5 transaction);

    /**
     * Hands the hotspots gathered by the collector to the transaction's snapshot.
     */
    void addHotspots(TransactionContext5 transaction, HotspotCollector collector);

    /**
     * The hotspot service the snapshot service works with.
     */
    HotspotService getHotspotService();

    /** Records an exit call that ended into the transaction's snapshot. */
    void onExitCallEnd(TransactionContext5 transaction, SnapshotExitCall exitCall, TransactionExitPointType type,
                       TransactionRecord record);

    /**
     * Sends the snapshot segment of a request found stalled or slow while running, from its thread: the message is
     * the segment's summary, delayedDeepDive the offset of its deferred call graph, stallDump whether the thread's
     * stack goes with it, txStart and durationMs the request's start and time so far.
     */
    void reportStallSnapshot(TransactionContext5 transaction, TransactionContext4 callContext, IConfigurationChannel channel,
                             Thread thread, String message, int delayedDeepDive, boolean stallDump, long txStart,
                             int durationMs);

    /** Sends the current transaction's snapshot state to the agent's debug listeners. */
    void sendDebugSnapshotEvents();

    /**
     * Switches snapshot taking on or off for the whole service.
     */
    void setSnapshotsEnabled(boolean enabled);
}
