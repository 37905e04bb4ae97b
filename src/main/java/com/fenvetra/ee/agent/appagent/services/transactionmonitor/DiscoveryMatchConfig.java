/*
 * An immutable holder that exposes a given match-point configuration through DetectionContext,
 * stored as given even if null, so that discovery-time detection follows the handler path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/** A transient discovery configuration (the controller's live business-transaction discovery) to detect by. */
public class DiscoveryMatchConfig implements DetectionContext {

    private final TransactionMatchPointConfig config;

    public DiscoveryMatchConfig(TransactionMatchPointConfig config) {
        this.config = config;
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return config;
    }
}
