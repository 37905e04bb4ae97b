/*
 * Holds a handler's match-point and service-endpoint configuration and decides when its abstract
 * instrument() runs. init reads the alwaysInstrument property and gives the handler a default
 * match-point config. start binds the instrumentation context and snapshot service, marks the
 * handler started and installs the interceptors. After that, every configuration change
 * (applyMatchPointConfig, updateConfig and the definition updates) installs them again while the
 * handler is enabled; before start the changes are only stored, and start picks them up. Handlers
 * driven by an entry handler skip start and go through configureAndInstrument instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ElementSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MatchPointConfigParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfigFileLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

/**
 * The base of the handlers that instrument their entry points themselves (servlets, EJBs, Spring beans, Struts
 * actions, custom match points): once started with the engine they install their interceptors from their
 * match-point and service-endpoint configuration, and again each time it changes.
 */
public abstract class TransactionMonitorBase implements EntryPointHandler {

    /** The property that makes a handler instrument its entry points even with no match point configured. */
    public static final String ALWAYS_INSTRUMENT_PROPERTY = "alwaysInstrument";

    /**
     * Both are null until one of the configure methods runs; the life cycle below always calls
     * configure before instrument.
     */
    protected InstrumentationContext instrumentationContext;
    protected SnapshotService snapshotService;

    /**
     * Volatile, so a configuration stored by one thread is seen by the next instrument() on
     * another.
     */
    private volatile TransactionMatchPointConfig serviceMatchPointConfig;
    private volatile TransactionMatchPointConfig additionalConfig;
    private volatile ServiceEndpointMatchRules serviceEndpointConfig;
    private volatile boolean alwaysInstrumented;
    private volatile boolean enabled = true;
    private volatile boolean configured;
    private volatile boolean started;
    /**
     * Plain field: only configureAndInstrument touches it, and the driving entry handler calls
     * that under its lock.
     */
    private boolean engineConfigured;

    /** Installs the handler's interceptors. */
    public abstract void instrument();

    /**
     * Hook for subclasses, run by init after the alwaysInstrument property is read and before the
     * default match-point config is set, so a subclass may set its own config here.
     */
    public void initialize(ConfigData configData, IConfigManager configManager) {
    }

    public void configure(InstrumentationContext instrumentationContext, SnapshotService snapshotService,
                          TransactionMatchPointConfig matchPointConfig, ServiceEndpointMatchRules serviceEndpointConfig) {
        this.instrumentationContext = instrumentationContext;
        this.snapshotService = snapshotService;
        setMatchPointConfig(matchPointConfig);
        setServiceEndpoints(serviceEndpointConfig);
    }

    /** Binds a handler that an entry handler drives ({@link #configureAndInstrument}) to the engine and snapshots. */
    public void configure(InstrumentationContext instrumentationContext, SnapshotManager snapshotManager,
                          TransactionMatchPointConfig matchPointConfig, ServiceEndpointMatchRules serviceEndpointConfig) {
        this.instrumentationContext = instrumentationContext;
        // The snapshot service comes from the global transaction monitor, as in start.
        this.snapshotService = TransactionMonitorService3.getTransactionMonitor().getSnapshotService();
        setMatchPointConfig(matchPointConfig);
        setServiceEndpoints(serviceEndpointConfig);
    }

    /**
     * The entry handler that drives this one (under its own lock) has it configured with the engine once, then given
     * each new configuration, and its interceptors installed again.
     */
    public void configureAndInstrument(InstrumentationContext instrumentationContext, SnapshotManager snapshotManager,
                                       TransactionMatchPointConfig matchPointConfig,
                                       ServiceEndpointMatchRules serviceEndpointConfig) {
        // Only the first call binds the context and snapshot service; later calls keep that
        // binding and just swap the two configurations. Unlike applyMatchPointConfig, this runs
        // instrument every time, whatever started and enabled say.
        if (!engineConfigured) {
            configure(instrumentationContext, snapshotManager, matchPointConfig, serviceEndpointConfig);
            engineConfigured = true;
        } else {
            setMatchPointConfig(matchPointConfig);
            setServiceEndpoints(serviceEndpointConfig);
        }
        instrument();
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.serviceMatchPointConfig = matchPointConfig;
    }

    /** A new match-point configuration: the interceptors are installed again. */
    public void applyMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        setMatchPointConfig(matchPointConfig);
        // Before start the new config is only stored, because start installs from
        // getMatchPointConfig; a disabled handler keeps it stored as well.
        if (started && enabled) {
            instrument();
        }
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return serviceMatchPointConfig;
    }

    public void setServiceEndpoints(ServiceEndpointMatchRules serviceEndpointConfig) {
        this.serviceEndpointConfig = serviceEndpointConfig;
    }

    public ServiceEndpointMatchRules getServiceEndpoints() {
        return serviceEndpointConfig;
    }

    /** A match-point configuration that adds to the handler's own (custom match points of another handler). */
    public void updateMatchPoint(TransactionMatchPointConfig config) {
        this.additionalConfig = config;
    }

    public TransactionMatchPointConfig getAdditionalConfig() {
        return additionalConfig;
    }

    public boolean isAdditionalConfigEnabled() {
        // Read into a local once, so a concurrent updateMatchPoint cannot swap it between the null
        // check and isEnabled.
        TransactionMatchPointConfig config = additionalConfig;
        return config != null && config.isEnabled();
    }

    /** Whether the handler instruments its entry points even when no match point asks for it. */
    public boolean isAlwaysInstrumented() {
        return alwaysInstrumented;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConfigured() {
        return configured;
    }

    // ---------------------------------------------------------------------------------------- life cycle

    public void init(ConfigData configData, IConfigManager configManager) {
        if (configData != null && configData.getProperties() != null) {
            // Set only when properties exist; Boolean.parseBoolean gives false for a missing key,
            // so the default is off.
            alwaysInstrumented = Boolean.parseBoolean(configData.getProperties().get(ALWAYS_INSTRUMENT_PROPERTY));
        }
        initialize(configData, configManager);
        // A config set in initialize, or earlier by configure, is kept; the parser's default is
        // only a fallback.
        if (getMatchPointConfig() == null) {
            // until the transaction-monitor file configures it, the handler has the parser's configuration of no element
            setMatchPointConfig(new MatchPointConfigParser(null, null, getConfig()).parseMatchPointConfig());
        }
    }

    public void configure(TransactionMonitorConfigFileLoader loader) {
        // Both configuration entries only mark the handler configured; start and updateConfig
        // install the interceptors.
        configured = true;
    }

    public void initConfig(ElementSource source) {
        configured = true;
    }

    public void updateConfig(ElementSource source) {
        // Reinstalls from the stored configuration, and only after start while enabled; the
        // definition updates pass null here.
        if (started && enabled) {
            instrument();
        }
    }

    public void start(IBciEngine bciEngine, SnapshotManager snapshotManager) {
        // Rebinds with the current match-point and endpoint configuration, so whatever init or
        // earlier updates stored is what the first instrument() sees.
        configure(bciEngine, TransactionMonitorService3.getTransactionMonitor().getSnapshotService(),
                getMatchPointConfig(), getServiceEndpoints());
        started = true;
        // A disabled handler starts without interceptors.
        if (enabled) {
            instrument();
        }
    }

    public void initDefinitions(List definitions) {
        // Initial and later deliveries are handled alike: each replaces a list in the endpoint
        // rules and reinstalls through updateConfig.
        updateDefinitions(definitions);
    }

    // The controller's service-endpoint definitions and match configs (TransactionMonitorConfigUpdater) go into
    // the handler's endpoint rules, which its detector reads (getServiceEndpoints), as AbstractTransactionService does.
    @SuppressWarnings("unchecked")
    public void updateDefinitions(List definitions) {
        // The raw list goes into the rules unchecked, hence the suppression. Because the rules
        // object is created on first use, definitions that arrive before start survive: start
        // passes getServiceEndpoints back to configure.
        endpointRules().setIncludeMatchPoints(definitions);
        updateConfig(null);
    }

    public void initExcludedDefinitions(List definitions) {
        updateExcludedDefinitions(definitions);
    }

    @SuppressWarnings("unchecked")
    public void updateExcludedDefinitions(List definitions) {
        endpointRules().setExcludeMatchPoints(definitions);
        updateConfig(null);
    }

    public void initMatchConfigs(List matchConfigs) {
        updateMatchConfigs(matchConfigs);
    }

    @SuppressWarnings("unchecked")
    public void updateMatchConfigs(List matchConfigs) {
        endpointRules().setMatchConfigs(matchConfigs);
        updateConfig(null);
    }

    private ServiceEndpointMatchRules endpointRules() {
        // Creates and stores an empty rule set on first use, so the three setters and
        // getServiceEndpoints share one instance.
        ServiceEndpointMatchRules rules = getServiceEndpoints();
        if (rules == null) {
            rules = new ServiceEndpointMatchRules();
            setServiceEndpoints(rules);
        }
        return rules;
    }


}
