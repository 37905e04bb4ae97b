/*
 * Plugs Struts entry points into the transaction service lifecycle by forwarding each phase to one
 * instrumenter owned by the instance. The settings go to it on initialize, and the engine, the
 * snapshot manager and the current match-point and service-endpoint configuration go to it on
 * instrument. Discovery is added in registerHandlers. Unlike the Spring bean service,
 * configuration comes from a shared no-op source and not from a naming resolver.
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
 * The kernel's handler of the Struts entry points (FullAppKernel, slot STRUTS_ACTION): {@link StrutsActionEntryPoint}
 * detects their business transactions, and {@link TransactionMonitorInstrumenter} installs the Struts, dispatcher
 * servlet and entry interceptors from the handler's match-point and service-endpoint configuration.
 */
public class StrutsTransactionService extends AbstractTransactionService {

    /**
     * One instrumenter per service, shared by initialize and instrument.
     */
    private final TransactionMonitorInstrumenter instrumenter = new TransactionMonitorInstrumenter();

    public StrutsTransactionService(TransactionMonitor context) {
        super(context);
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
        // Always the shared instance returned by getInstance.
        return NoopTransactionConfig.getInstance();
    }

    @Override
    protected void registerHandlers() {
        // Uses the inherited agent context and appends to the inherited handler list.
        transactionHandlers.add(new StrutsActionEntryPoint(agentContext));
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        // Settings go straight to the instrumenter; this class keeps none of its own.
        instrumenter.initialize(configData, configManager);
    }

    /** The handler is configured with the engine once, then given each new configuration and reinstalled. */
    @Override
    protected synchronized void instrument(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext) {
        // Synchronized, so concurrent calls on one instance run one at a time; the configuration
        // is read at call time, so each install uses the latest values.
        instrumenter.configureAndInstrument(instrumentationContext, snapshotContext, getMatchPointConfig(), getServiceEndpoints());
    }

    /** A new configuration of the started handler is handed on and its interceptors installed again. */
    @Override
    public void onConfigChanged(TransactionMatchPointConfig config) throws ConfigurationException {
        // The base class must store the configuration first, so that notifyConfigApplied and any
        // reinstall it starts see the new values.
        super.onConfigChanged(config);
        notifyConfigApplied();
    }
}
