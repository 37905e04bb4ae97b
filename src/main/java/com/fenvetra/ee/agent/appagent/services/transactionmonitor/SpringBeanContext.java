/*
 * Plugs the Spring bean entry-point handler into the transaction service lifecycle by forwarding
 * each phase to one binding registry owned by the instance. initialize passes the settings to the
 * registry. instrument hands it the engine, the snapshot manager and the match-point and
 * service-endpoint configuration current at that moment. onConfigChanged lets the base class store
 * a new configuration before signalling that it was applied. Discovery is added to the inherited
 * handler list, and naming comes from a config source that always yields one resolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;

/**
 * The kernel's handler of the Spring bean entry points (FullAppKernel, slot SPRING_BEAN):
 * {@link SpringBeanTransactionDiscovery} detects their business transactions, and {@link TransactionMonitorService5}
 * binds the bean methods (the registry the Spring bean interceptor adds bean names to) and the rules of the bean
 * container. Its transactions are named by class and method ({@link MethodNameResolver}).
 */
public class SpringBeanContext extends AbstractTransactionService {

    /**
     * One registry per service, built with this service as its owner and shared by initialize and
     * instrument.
     */
    private final TransactionMonitorService5 bindingRegistry = new TransactionMonitorService5(this);
    /**
     * A single resolver instance, handed out by getConfig for every request.
     */
    private final MethodNameResolver namingScheme = new MethodNameResolver();

    public SpringBeanContext(TransactionMonitor context) {
        super(context);
    }

    /** The registry of the bound bean methods. */
    public TransactionMonitorService5 getBindingRegistry() {
        return bindingRegistry;
    }

    /** No element of the transaction-monitor file is named for this handler: it keeps the default configuration. */
    @Override
    protected String getName() {
        return null;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        // A new default strategy each time the base class asks for one.
        return new DefaultEndpointStrategy();
    }

    @Override
    public ConfigSource getConfig() {
        // The lambda ignores the requested naming scheme type and always returns the same
        // resolver.
        return namingSchemeType -> namingScheme;
    }

    @Override
    protected void registerHandlers() {
        // Uses the inherited agent context and appends to the inherited handler list.
        transactionHandlers.add(new SpringBeanTransactionDiscovery(agentContext));
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        // Settings go straight to the registry; this class keeps none of its own.
        bindingRegistry.initialize(configData, configManager);
    }

    /** The handler is configured with the engine once, then given each new configuration and reinstalled. */
    @Override
    protected synchronized void instrument(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext) {
        // Synchronized, so concurrent calls on one instance run one at a time; the configuration
        // and endpoints are read at call time, so each call installs the latest ones.
        bindingRegistry.configureAndInstrument(instrumentationContext, snapshotContext, getMatchPointConfig(), getServiceEndpoints());
    }

    /** A new configuration of the started handler is handed on and its interceptors installed again. */
    @Override
    public void onConfigChanged(TransactionMatchPointConfig config) throws ConfigurationException {
        // The base class must take the configuration first, so that notifyConfigApplied and any
        // reinstall it starts see the new values.
        super.onConfigChanged(config);
        notifyConfigApplied();
    }
}
