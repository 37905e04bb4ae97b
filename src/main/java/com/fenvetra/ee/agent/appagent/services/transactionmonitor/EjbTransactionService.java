/*
 * Adapts the AbstractTransactionService life cycle to EJB entry points. registerHandlers adds a
 * single EjbTransactionDiscoverer. initialize passes the agent configuration to a private
 * TransactionMonitorService4. instrument hands that same monitor the instrumentation and snapshot
 * contexts along with the current match-point configuration and service endpoints. Configuration
 * changes go through the base class first and are then announced with notifyConfigApplied.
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
 * The kernel's handler of the EJB entry points (FullAppKernel, slot EJB): {@link EjbTransactionDiscoverer} detects
 * their business transactions, and {@link TransactionMonitorService4} binds the bean classes, annotated beans, the
 * remote calls and the included methods. Its transactions are named by the bean's class
 * ({@link InvokedObjectNameResolver}).
 */
public class EjbTransactionService extends AbstractTransactionService {

    /**
     * Created with the service and never replaced, so initialize and every instrument call work on
     * the same monitor.
     */
    private final TransactionMonitorService4 monitor = new TransactionMonitorService4();
    private final InvokedObjectNameResolver namingScheme = new InvokedObjectNameResolver();

    public EjbTransactionService(TransactionMonitor context) {
        super(context);
    }

    /** No element of the transaction-monitor file is named for this handler: it keeps the default configuration. */
    @Override
    protected String getName() {
        return null;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        return new DefaultEndpointStrategy();
    }

    @Override
    public ConfigSource getConfig() {
        // Every naming-scheme type maps to the one resolver, so the bean's class names the
        // transaction whichever scheme is asked for.
        return namingSchemeType -> namingScheme;
    }

    @Override
    protected void registerHandlers() {
        transactionHandlers.add(new EjbTransactionDiscoverer(agentContext));
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        monitor.initialize(configData, configManager);
    }

    /** The handler is configured with the engine once, then given each new configuration and reinstalled. */
    @Override
    protected synchronized void instrument(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext) {
        // synchronized so that two instrument calls never drive the monitor at once. The
        // match-point configuration and endpoints are read at the moment of the call.
        monitor.configureAndInstrument(instrumentationContext, snapshotContext, getMatchPointConfig(), getServiceEndpoints());
    }

    /** A new configuration of the started handler is handed on and its interceptors installed again. */
    @Override
    public void onConfigChanged(TransactionMatchPointConfig config) throws ConfigurationException {
        // notifyConfigApplied runs only if the base class returns without throwing
        // ConfigurationException.
        super.onConfigChanged(config);
        notifyConfigApplied();
    }
}
