/*
 * Declares the three calls by which an owning service hands a detector first its agent
 * configuration, then its instrumentation context, snapshot manager and match rules, and finally
 * tells it to bind.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * A detector that the service owning it drives with the transaction monitor: it is given the agent's configuration
 * when the service initialises, then the engine and the match-point settings, and installs its bindings when it is
 * activated.
 */
public interface TransactionMonitorListener {

    void applyConfig(ConfigData configData, IConfigManager configManager);

    /**
     * The parameter context carries the match-point configuration, and serviceEndpointMatchRules
     * carries the endpoint rules.
     */
    void setContext(InstrumentationContext bciContext, SnapshotManager snapshotContext,
                    TransactionMatchPointConfig context, ServiceEndpointMatchRules serviceEndpointMatchRules);

    void activate();
}
