/*
 * Holds a single static sampling rule and cannot be instantiated.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Rules on which exit calls a snapshot keeps.
 */
public final class SnapshotExitCalls {

    private SnapshotExitCalls() {
    }

    /** @return whether the call is kept whatever the sampling decides: a call that failed is always kept */
    public static boolean isAlwaysCaptured(SnapshotExitCall call) {
        // Any error count above zero keeps the call; a null call throws NullPointerException.
        return call.getErrorCount() > 0;
    }
}
