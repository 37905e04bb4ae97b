/*
 * Static checks that combine a non-null entry with the service-wide stack switch.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;

/**
 * Whether the hotspot tracking of an entry point also collects call stacks, and in detail.
 */
public final class CallStackHelper {

    private CallStackHelper() {
    }

    public static boolean isCallStackEnabled(TransactionContext2 entry) {
        return entry != null && SnapshotService.isStacksEnabled();
    }

    public static boolean isCallStackDetailed(TransactionContext2 entry) {
        // Detail also needs a positive detailLevel (10 by default), so setting it to 0 keeps
        // stacks but turns detail off.
        return isCallStackEnabled(entry) && SnapshotConfig.detailLevel > 0;
    }
}
