/*
 * Declares the life cycle of the component that owns the business-transaction definitions and
 * their interceptor bindings. Its members cover setup (initialize), building or taking over
 * definitions and registering their bindings (reload, initWithConfig), registering them again
 * (refresh, forceRefresh) and removing them (reset). onConfigChanged and servicePropertyChanged
 * bring later changes in, and getTransactionConfig exposes the current TransactionDefinitionSet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * The demarcation configurator of the transaction-monitor service (TransactionMonitorService3's active configurator):
 * it holds the business-transaction definitions and keeps their interceptor bindings in the engine. Primary mode is
 * {@link CallArgumentCapture}, standard mode {@link TransactionDiscoveryService}.
 */
public interface TransactionDataEntry {

    void initialize(ConfigData serviceConfiguration, IConfigManager configManager);

    void onConfigChanged(ConfigData configData);

    /** Builds the configured definitions and registers their bindings with the engine. */
    void reload(InstrumentationContext context, boolean startup);

    /** Takes over definitions (from the configurator of the other mode) and registers their bindings. */
    void initWithConfig(TransactionDefinitionSet definitions, InstrumentationContext context);

    void servicePropertyChanged(String serviceName, String propertyName, String propertyValue);

    /** (Re)registers the definitions' bindings. */
    void refresh();

    /** (Re)registers the definitions' bindings, even while instrumentation is deferred. */
    void forceRefresh();

    TransactionDefinitionSet getTransactionConfig();

    /** Removes the definitions' bindings from the engine. */
    void reset();
}
