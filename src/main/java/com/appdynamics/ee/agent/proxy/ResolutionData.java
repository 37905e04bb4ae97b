/*
 * Holds no state. It makes the default settings for continuing transactions and recognises
 * settings that use the continuing policy.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * The snapshot settings of a transaction that continues one whose snapshot an upstream tier took.
 */
final class ResolutionData {
    private ResolutionData() {
    }

    static SnapshotSettings createDefault() {
        // Enabled, named after the CONTINUING policy, with the last two settings null.
        return new SnapshotSettings(true, SnapshotPolicy.CONTINUING.name(), SnapshotPolicy.CONTINUING, null, null);
    }

    static boolean usesContinuingPolicy(SnapshotSettings settings) {
        // Enum identity comparison. Null settings throw a NullPointerException.
        return settings.getPolicy() == SnapshotPolicy.CONTINUING;
    }
}
