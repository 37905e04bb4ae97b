/*
 * Contract for one snapshot-deciding rule: it exposes its policy, answers each request with a
 * SnapshotSettings decision, and is refreshed with new business-transaction configurations.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * One snapshot policy of the chain the snapshot engine asks for each request (SnapshotService2): it decides on
 * its own rule whether the request takes a snapshot, and takes the business transactions' configuration from
 * each configuration poll.
 */
public interface SnapshotListener {

    /**
     * The policy this listener applies in getDecision.
     */
    SnapshotPolicy getSnapshotPolicy();

    /** Whether the request takes a snapshot (SnapshotSettings.isTriggered()), and why. */
    SnapshotSettings getDecision(TransactionContext5 transaction, long businessTransactionId);

    /**
     * Replaces the listener's view of the business transactions with the configurations of the
     * latest poll.
     */
    void updateConfigurations(BTConfigurations configurations);
}
