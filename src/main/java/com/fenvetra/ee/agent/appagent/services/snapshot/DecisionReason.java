/*
 * Builds each reason string from the name of a SnapshotPolicy constant, with a suffix in some
 * cases; for example, occurrenceReason(10) gives "OCCURRENCE_SAMPLING every 10".
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * Why a policy decided a request takes a snapshot: the text that names the snapshot's trigger.
 */
final class DecisionReason {

    private DecisionReason() {
    }

    static String startup() {
        return SnapshotPolicy.APPLICATION_STARTUP.name();
    }

    static String crossApp() {
        return SnapshotPolicy.CROSS_APP_POLICY.name();
    }

    /** Every request takes one while the on-demand switch is on. */
    static String disabledReason() {
        return SnapshotPolicy.ON_DEMAND.name();
    }

    /** The business transaction's on-demand count is not used up yet. */
    static String thresholdReason() {
        // The " count" suffix keeps this reason apart from the plain on-demand reason.
        return SnapshotPolicy.ON_DEMAND.name() + " count";
    }

    static String occurrenceReason(long occurrences) {
        return SnapshotPolicy.OCCURRENCE_SAMPLING.name() + " every " + occurrences;
    }
}
