/*
 * Each handler moves through init, then configure or initConfig, then start; init must come first
 * because every parse of configuration uses the endpoint strategy it creates, and start must come
 * before refresh can instrument anything. The flags enabled, configured and started are volatile
 * so threads delivering controller updates see the life-cycle thread's changes. Configuration from
 * the file replaces the match-point configuration and custom match points, while controller
 * definitions and match configurations go into one ServiceEndpointMatchRules and each such update
 * triggers refresh.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ElementSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MatchPointConfigParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfigFileLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointProcessor;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.proto.EndpointStrategy;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the entry-point handlers the kernel registers (POJO, JMS, web services, binary remoting...): the
 * transaction-monitor service initialises a handler, hands it its element of the configuration file, which is parsed
 * into its match-point configuration, and starts it, and the handler installs its interceptors. The controller's
 * service-endpoint definitions and match configurations reach it afterwards.
 */
public abstract class AbstractTransactionService implements EntryPointHandler {

    /**
     * Used only by apply, to report a configuration that could not be applied.
     */
    private static final Logger logger = Logger.getLogger(AbstractTransactionService.class.getName());

    protected final TransactionMonitor agentContext;
    /** What the handler registered to detect its entry points. */
    protected final List<Object> transactionHandlers = new ArrayList<Object>();
    protected final List<ServiceEndpointProcessor> serviceEndpointProcessors = new ArrayList<ServiceEndpointProcessor>();
    /** The custom match points of the current configuration. */
    protected final CustomMatchPoints customMatchPoints = new CustomMatchPoints();

    /**
     * Holds include match points, exclude match points and match configurations, each replaced
     * whole by the update methods below.
     */
    private final ServiceEndpointMatchRules serviceEndpoints = new ServiceEndpointMatchRules();
    /**
     * Null until init runs; every MatchPointConfigParser built here receives it.
     */
    private EndpointStrategy endpointStrategy;
    /**
     * Written by init, applyConfig, updateMatchPointConfig and clearMatchPointConfig, and read
     * without a lock by getMatchPointConfig.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    /**
     * True from construction, so a handler instruments at start unless disabled beforehand.
     */
    private volatile boolean enabled = true;
    /**
     * Set only by initConfig; updateConfig and init leave it alone.
     */
    private volatile boolean configured;
    /**
     * Until start sets it, refresh does nothing.
     */
    private volatile boolean started;
    /**
     * Assigned in start before the volatile write of started, so a thread that reads started as
     * true also sees this engine and the snapshot manager.
     */
    private IBciEngine bciEngine;
    private SnapshotManager snapshotContext;

    protected AbstractTransactionService(TransactionMonitor agentContext) {
        this.agentContext = agentContext;
    }

    // The detector the entry interceptors of this handler ask (EntryPointHandler.getInterceptorHandler):
    // the first registered transaction handler that is one.
    public InterceptorHandler getInterceptorHandler() {
        // Registration order decides: the first InterceptorHandler in the list wins, and null
        // comes back when none was registered.
        for (Object handler : transactionHandlers) {
            if (handler instanceof InterceptorHandler) {
                return (InterceptorHandler) handler;
            }
        }
        return null;
    }

    /** The name of the handler: the element of the configuration file it reads. */
    protected abstract String getName();

    /** Parses the match-point rules of the handler's configuration. */
    protected abstract EndpointStrategy createEndpointStrategy();

    public abstract ConfigSource getConfig();

    /** Registers what detects the handler's entry points. */
    protected abstract void registerHandlers();

    /** Installs the handler's interceptors. */
    protected abstract void instrument(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext);

    /**
     * Empty hook that init calls before anything else.
     */
    public void initialize(ConfigData configData, IConfigManager configManager) {
    }

    public void shutdown() {
    }

    public boolean shouldSkipSnapshot() {
        return false;
    }

    // ---------------------------------------------------------------------------------------- configuration

    public void onConfigChanged(TransactionMatchPointConfig config) throws ConfigurationException {
        // Subclasses may override this to react to a new configuration; the base only stores it.
        applyConfig(config);
    }

    /**
     * Synchronized so two concurrent calls cannot leave matchPointConfig from one configuration
     * and the custom match points from the other.
     */
    public synchronized void applyConfig(TransactionMatchPointConfig config) throws ConfigurationException {
        this.matchPointConfig = config;
        customMatchPoints.update(config);
    }

    /** After a change of configuration the installed interceptors are brought up to date. */
    protected void notifyConfigApplied() {
        // Nothing is instrumented unless the handler has been started and is enabled, as refresh
        // checks.
        refresh();
    }

    public void refresh() {
        // Both conditions are required: before start there is no engine to instrument with, and a
        // disabled handler keeps its interceptors as they are.
        if (started && enabled) {
            instrument(bciEngine, snapshotContext);
        }
    }

    public void updateMatchPointConfig(TransactionMatchPointConfig config) {
        // Replaces the configuration only; the custom match points stay as the last applyConfig
        // left them.
        this.matchPointConfig = config;
    }

    public void clearMatchPointConfig() {
        // After this getMatchPointConfig returns null until another configuration is set.
        this.matchPointConfig = null;
    }

    public void updateServiceEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        serviceEndpoints.setIncludeMatchPoints(definitions);
    }

    public void updateServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        serviceEndpoints.setMatchConfigs(matchConfigs);
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return matchPointConfig;
    }

    public ServiceEndpointMatchRules getServiceEndpoints() {
        return serviceEndpoints;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isConfigured() {
        return configured;
    }

    // ---------------------------------------------------------------------------------------- life cycle

    public void init(ConfigData configData, IConfigManager configManager) {
        // initialize goes first so subclasses can read the configuration data before building
        // their strategy; the strategy must exist before the default parse just below.
        initialize(configData, configManager);
        endpointStrategy = createEndpointStrategy();
        registerHandlers();
        // until the transaction-monitor file configures it, the handler has the parser's configuration of no element
        matchPointConfig = new MatchPointConfigParser(null, endpointStrategy, getConfig()).parseMatchPointConfig();
    }

    public void configure(TransactionMonitorConfigFileLoader loader) {
        // With no loader, or no element named after the handler, the default configuration from
        // init stays and configured remains false.
        Element element = loader != null ? loader.getElement(getName()) : null;
        if (element != null) {
            initConfig(new ElementSource(element));
        }
    }

    public void initConfig(ElementSource source) {
        apply(source);
        // Set even when apply only logged a failure, so configured means initConfig ran, not that
        // its configuration took effect.
        configured = true;
    }

    public void updateConfig(ElementSource source) {
        // Same parsing as initConfig, without touching configured.
        apply(source);
    }

    private void apply(ElementSource source) {
        try {
            // A ConfigurationException from parsing or applying is logged as a warning and not
            // rethrown, so configure and the update paths carry on; interceptors are not refreshed
            // here.
            onConfigChanged(new MatchPointConfigParser(source.getElement(), endpointStrategy, getConfig()).parseMatchPointConfig());
        } catch (ConfigurationException e) {
            logger.warn("configuration of " + getName() + " not applied", e);
        }
    }

    public void start(IBciEngine bciEngine, SnapshotManager snapshotManager) {
        this.bciEngine = bciEngine;
        this.snapshotContext = snapshotManager;
        // started is set before the enabled check, so a handler disabled now is instrumented by a
        // later refresh once it is enabled; setEnabled alone does not instrument.
        started = true;
        // The handler is instrumented directly: the web-service handler's refresh() is unsupported
        if (enabled) {
            instrument(bciEngine, snapshotManager);
        }
    }

    public void initDefinitions(List definitions) {
        // Identical to the update path; before start its refresh does nothing, so only the rules
        // are stored.
        updateDefinitions(definitions);
    }

    @SuppressWarnings("unchecked")
    public void updateDefinitions(List definitions) {
        // The raw List is passed on unchecked, so its elements are not verified to be
        // ServiceEndpointDefinition here.
        updateServiceEndpointDefinitions(definitions);
        refresh();
    }

    public void initExcludedDefinitions(List definitions) {
        updateExcludedDefinitions(definitions);
    }

    @SuppressWarnings("unchecked")
    public void updateExcludedDefinitions(List definitions) {
        // Excludes are stored alongside the includes in the same match rules, then interceptors
        // are refreshed.
        serviceEndpoints.setExcludeMatchPoints(definitions);
        refresh();
    }

    public void initMatchConfigs(List matchConfigs) {
        updateMatchConfigs(matchConfigs);
    }

    @SuppressWarnings("unchecked")
    public void updateMatchConfigs(List matchConfigs) {
        updateServiceEndpointMatchConfigs(matchConfigs);
        refresh();
    }



    /** The custom match points of the handler's current match-point configuration. */
    public static final class CustomMatchPoints {

        /**
         * Volatile and replaced as a whole list on every update, never changed in place here.
         */
        private volatile List definitions = new ArrayList();

        public void update(TransactionMatchPointConfig config) {
            // A null configuration yields a fresh empty list rather than null.
            definitions = config != null ? config.getCustomMatchPointDefinitionsAsArrayList() : new ArrayList();
        }
    }
}
