/*
 * Keeps no calls of its own: flush takes the owner's pending calls and adds each one back to the
 * owner as a reported call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The exit calls a transaction created while their outcome was still open (pending snapshot calls). Flushing
 * hands them to the transaction's reported calls.
 */
public class DeferredExitCallQueue {

    private final StandardMonitorStrategy owner;

    public DeferredExitCallQueue(StandardMonitorStrategy owner) {
        this.owner = owner;
    }

    public int flush() {
        // Counts the moved calls, so the result is zero when nothing was pending.
        int n = 0;
        for (SnapshotExitCall call : owner.takePendingCalls()) {
            owner.addCall(call);
            n++;
        }
        return n;
    }
}
