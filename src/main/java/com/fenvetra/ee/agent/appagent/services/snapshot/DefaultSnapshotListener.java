/*
 * Makes the first decision in the chain from two transaction flags alone and ignores the business
 * transaction id. It returns the shared default settings when no snapshot is forced.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * First in the policy chain: a request that was asked to take a snapshot (a forced snapshot: captured on
 * request, or triggered upstream) takes one.
 */
class DefaultSnapshotListener implements SnapshotListener {

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.CONTINUING;
    }

    public SnapshotSettings getDecision(TransactionContext5 transaction, long businessTransactionId) {
        // Suppression wins over a forced request; for example, a forced but suppressed transaction
        // gets the defaults.
        if (transaction.isForcedSnapshot() && !transaction.isSnapshotSuppressed()) {
            return new SnapshotSettings(true, SnapshotPolicy.CONTINUING.name());
        }
        return SnapshotSettings.defaults;
    }

    /**
     * Left empty because the decision reads no business transaction configuration.
     */
    public void updateConfigurations(BTConfigurations configurations) {
    }
}
