/*
 * Apart from its start-up, a handler takes controller data in two phases. Definitions, excluded
 * definitions and match configurations each arrive first through an init method and later through
 * update methods. The service also queries the handler for its enabled and configured state,
 * interceptor handler, naming schemes and service endpoints. isDiscoveryEnabled is the only
 * default method, and it works from the match-point configuration inherited from DetectionContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ElementSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfigFileLoader;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

/**
 * The handler of one entry-point type (servlet, EJB, POJO, Struts, JMS, Spring bean, web service, binary
 * remoting), as the kernel's registerTransactionPoints creates it: the transaction-monitor service initialises it,
 * hands it its part of the configuration file and starts it with the instrumentation engine, and then the handler
 * installs its interceptor bindings. The controller's business-transaction definitions reach it later.
 */
public interface EntryPointHandler extends DetectionContext {

    void init(ConfigData configData, IConfigManager configManager);

    void configure(TransactionMonitorConfigFileLoader loader);

    /** The handler's element of the configuration, first given and then changed. */
    void initConfig(ElementSource source);

    /**
     * Takes the same kind of source as initConfig, carrying the changed element.
     */
    void updateConfig(ElementSource source);

    void start(IBciEngine bciEngine, SnapshotManager snapshotManager);

    boolean isEnabled();

    boolean isConfigured();

    InterceptorHandler getInterceptorHandler();

    /** The naming schemes the handler's business transactions may be named by. */
    ConfigSource getConfig();

    /**
     * These lists are raw types, so each implementation decides what element types it accepts.
     */
    void initDefinitions(List definitions);

    void initExcludedDefinitions(List definitions);

    void initMatchConfigs(List matchConfigs);

    void updateDefinitions(List definitions);

    void updateExcludedDefinitions(List definitions);

    void updateMatchConfigs(List matchConfigs);

    // What the service-endpoint detector reads of the handler (serviceendpoints)

    ServiceEndpointMatchRules getServiceEndpoints();

    /** Whether the handler's match-point configuration discovers business transactions. */
    default boolean isDiscoveryEnabled() {
        TransactionMatchPointConfig config = getMatchPointConfig();
        // Null-safe at both levels: a missing match-point configuration or a missing discovery
        // section both mean discovery is off.
        return config != null && config.getDiscoveryConfig() != null && config.getDiscoveryConfig().isEnabled();
    }
}
