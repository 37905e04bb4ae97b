/*
 * A snapshot listener that reports the ON_DEMAND policy but never asks for a snapshot itself:
 * every decision returns the default settings.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * The end of the policy chain as the first commit builds it: no snapshot on its own rule.
 */
class NoOpListener implements SnapshotListener {

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.ON_DEMAND;
    }

    public SnapshotSettings getDecision(TransactionContext5 transaction, long businessTransactionId) {
        return SnapshotSettings.defaults;
    }

    /**
     * It keeps no state, so configuration updates have nothing to change.
     */
    public void updateConfigurations(BTConfigurations configurations) {
    }
}
