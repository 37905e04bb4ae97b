/*
 * Caches, per turbo exit point, the resolved exit call and its snapshot entry so that repeated
 * calls skip resolution. Both fields are volatile, so a value one thread sets is seen by others,
 * and reset empties both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The handle of a "turbo" custom exit point: besides the exit point's id and type it keeps the exit call resolved at
 * its first call and the snapshot entry built for it, which later calls reuse until {@link #reset()} drops them.
 */
public class ExitPointState extends TrackedObjectHandler {

    /**
     * Null until a call resolves it, and null again after reset.
     */
    private volatile TransactionRecord exitCall;
    private volatile SnapshotExitCall snapshotExitCall;

    public ExitPointState(long id, String identifier) {
        super(id, identifier);
    }

    public TransactionRecord getExitCall() {
        return exitCall;
    }

    public void setExitCall(TransactionRecord exitCall) {
        this.exitCall = exitCall;
    }

    public SnapshotExitCall getSnapshotExitCall() {
        return snapshotExitCall;
    }

    public void setSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        this.snapshotExitCall = snapshotExitCall;
    }

    /** Drops the cached call, so that the next call resolves its backend again. */
    public void reset() {
        // Both fields are cleared so that neither cached entry outlives the other.
        exitCall = null;
        snapshotExitCall = null;
    }
}
