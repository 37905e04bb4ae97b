/*
 * Lets callers read the match-point configuration in the same way, whether from an entry-point
 * handler or from a discovery configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * The match-point configuration a transaction is detected by: an entry point's handler, or a transient discovery
 * configuration ({@link DiscoveryMatchConfig}).
 */
public interface DetectionContext {
    TransactionMatchPointConfig getMatchPointConfig();
}
