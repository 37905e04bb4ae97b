/*
 * Lifecycle contract: start before use, and stop to end the periodic reporting. For each
 * transaction, the ask, count-in and count-out calls pair up, so the in-progress count rises and
 * falls with live snapshots.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

/**
 * Decides how many transactions take a snapshot with call stacks at a time (FullCallStackMode, or the lighter
 * LightweightCallStackMode): a transaction asks before it starts one (canSnapshot), counts in when it does
 * (recordSnapshot) and out when it ends (completeSnapshot); the counters are reported and reset periodically while
 * started.
 */
public interface CallStackMonitor2 {

    /**
     * Begins the periodic reporting and resetting of the counters.
     */
    void start();

    void stop();

    boolean canSnapshot(TransactionContext5 context);

    void recordSnapshot(TransactionContext5 context);

    void completeSnapshot(TransactionContext5 context);

    /** Whether one more snapshot fits in the current rate limits (counting it when it does). */
    boolean isActive();

    /**
     * Switches this mode's snapshot taking on or off.
     */
    void setEnabled(boolean enabled);

    /** Adds snapshots to (or, negative, takes them from) the count in progress. */
    void setDepth(int delta);

    /** The other mode, started in this one's place. */
    CallStackMonitor2 switchMode();
}
