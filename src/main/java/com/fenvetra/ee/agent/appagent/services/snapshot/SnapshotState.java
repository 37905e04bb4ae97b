/*
 * Read-only view of a session: the policy it runs under and its name.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * The state of a diagnostic session a snapshot belongs to (SnapshotGate).
 */
public interface SnapshotState {

    SnapshotPolicy getPolicy();

    String getName();
}
