/*
 * Ties the per-thread transaction state to the node-wide tables of the monitor.
 * startTransaction(bt) starts a transaction on a thread, and startTransaction(transaction,
 * collector) puts it in the running table that the Services checks scan. onTransactionEnd takes it
 * out again, hands its errors on, counts it once and queues it for takeCompleted. Registries,
 * recorders and the error service stay null until initialize runs. Settings come from the
 * controller's extended configuration before the service's properties, and configurationChanged
 * tells the registered observers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorEventMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder;
import java.util.concurrent.atomic.AtomicBoolean;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.TransientOperationRouter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BtDiscoveryHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransientConfigHolder;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointPolicyFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestContextStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SlowTransactionChecker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StallMonitorTask;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimingRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThresholdProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TrackedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointStore;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.controller.api.dto.LogAppenderConfig;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCache;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The transaction monitor: the one object the transaction-monitor service builds and every interceptor reaches
 * through {@code TransactionMonitorService3.getTransactionMonitor()}. It keeps each thread's transaction context,
 * starts and ends transactions, owns the registries (business transactions, exit calls, names), the error service,
 * the slow/stall checks over the running transactions and the metrics they feed.
 */
public class TransactionMonitor implements ConfigurationProvider {

    private static final Logger logger = Logger.getLogger(TransactionMonitor.class.getName());

    /** How often the slow and stall checks look at the running transactions, in milliseconds. */
    private static final long CHECK_INTERVAL_MS = 1000L;
    /** The metric root of the counters of every monitored transaction. */
    private static final String MONITORED_METRIC_ROOT = "bt|all";

    /**
     * Every getter that acts for the calling thread goes through this tracker, whose ThreadLocal
     * makes a context on a thread's first use, so getThreadContext never returns null.
     */
    private final ThreadTracker threadTracker = new ThreadTracker();
    private final TransactionNameRegistry nameRegistry = new TransactionNameRegistry();
    /**
     * The running transactions, each with the timing record made when it started; the slow and
     * stall checks scan this table, startTransaction(transaction, collector) fills it, and
     * onTransactionEnd, onTransactionAbandoned and disable empty it.
     */
    private final ActiveRequestMap<TransactionContext5, ThreadTimingRecord> activeRequests =
            new ActiveRequestMap<TransactionContext5, ThreadTimingRecord>();
    /**
     * Concurrent because the thread that hands work off and the one that picks it up use it at the
     * same time; like every ConcurrentHashMap it rejects null keys and values, so
     * registerExitCallContext needs a non-null carrier and snippet.
     */
    private final Map<Object, ExitCallContext2> handOffs = new ConcurrentHashMap<Object, ExitCallContext2>();
    /**
     * Ended transactions wait here until takeCompleted takes them; nothing else removes them, so
     * the list keeps growing while nobody takes.
     */
    private final List<TransactionContext5> completed = Collections.synchronizedList(new ArrayList<TransactionContext5>());
    /**
     * Incremented on every call of startTransaction(transaction, collector) with a non-null
     * transaction, even when the same transaction is started again.
     */
    private final AtomicInteger startedCount = new AtomicInteger();
    /**
     * Incremented only by the first onTransactionEnd of a transaction, since later calls return at
     * the isCompleted check.
     */
    private final AtomicInteger completedCount = new AtomicInteger();
    private final AtomicInteger entryAttempts = new AtomicInteger();
    private final AtomicInteger entryErrors = new AtomicInteger();
    /**
     * countSkippedEntry and skipTransaction both add to this one counter.
     */
    private final AtomicInteger skippedEntries = new AtomicInteger();
    private final ExitCallExclusions exitCallExclusions = new ExitCallExclusions();
    private final InflightTransactions inflightTransactions = new InflightTransactions();
    private final ExitCallMonitor exitCallMonitor = new ExitCalls();
    private final CorrelationCache correlationCache = new CorrelationCache();
    private final TransactionCorrelator transactionCorrelator = new TransactionCorrelator();
    /**
     * Built over two suppliers that always answer 2000 and 5000; Services hands it to the stall
     * check when it starts.
     */
    private final ThresholdProvider thresholdEvaluator = new ThresholdProvider(
            () -> 2000, () -> 5000);
    private final RequestContextStore contextStore = new RequestContextStore();
    private final RetentionPolicy retentionPolicy = new RetentionPolicy();
    /**
     * Owns the scheduled slow and stall checks; nothing runs until getServices().start() is called
     * after initialize.
     */
    private final Services services = new Services();
    /** The count of a business transaction's calls above which further detected transactions are not registered. */
    public final SimpleCounter businessTransactionLimit = new SimpleCounter(TransactionMonitorService3.getMaxTransactions());

    /**
     * These collaborators stay null until initialize assigns them, which is why the methods that
     * use them test for null first.
     */
    private ServiceContext serviceContext;
    private AgentContext agentContext;
    private CommonServices commonServices;
    private SnapshotManager snapshotManager;
    private IConfigManager configManager;
    private IBciEngine bciEngine;
    private EnvironmentInfo environment;
    /**
     * Set by configure; setting() falls back to its properties when the extended configuration
     * lacks a key.
     */
    private ConfigData configuration;

    /**
     * Built by initialize; getExitCallRegistry answers null before that.
     */
    private ExitCallRegistry exitCallRegistry;
    private final CorrelationRegistry correlationRegistry = new CorrelationRegistry();
    private BusinessTransactionRegistry transactionRegistry;
    private ErrorMonitorService errorService;
    /**
     * Only setMetricsTracker assigns it; initialize leaves it null.
     */
    private TransactionMetricsTracker metricsTracker;
    private MetricsRecorder metricsRecorder;
    private MetricsRecorder monitoredMetricsRecorder;
    private final MetricReporter metricsReporter = new MetricReporter();
    private ServiceEndpointStore serviceEndpointStore;
    private TransactionTracker transactionTracker;

    /**
     * Starts as an empty array, so callers can loop over getExitPointHandlers before any handlers
     * are set; the setter stores the given array itself.
     */
    private ExitPointDiscoverer[] exitPointHandlers = new ExitPointDiscoverer[0];
    private ActiveRequestMap<String, ExitPointDiscoverer> namedExitPointHandlers = new ActiveRequestMap<String, ExitPointDiscoverer>();

    /**
     * Volatile because interceptor threads read these flags without any lock while configuration
     * threads write them.
     */
    private volatile boolean enabled = true;
    private volatile boolean developmentMode;
    private volatile boolean paused;
    /**
     * Only markThrottled and markErrorReported set these two, and nothing in the monitor clears
     * them again.
     */
    private volatile boolean throttled;
    private volatile boolean noDiagnostics;
    private volatile boolean errorReported;
    private volatile boolean exitTrackingEnabled = true;
    /**
     * Replaced as a whole by applyExtendedConfig rather than changed in place, so setting() sees
     * either the old overrides or the new ones, never a mix.
     */
    private volatile Map<String, String> extendedConfig = new ConcurrentHashMap<String, String>();
    private volatile AsyncTransactionConfigs asyncTransactionConfigs;
    private final AtomicInteger correlationHeaderSizeWarnings = new AtomicInteger();
    /**
     * Holds the calling thread's backend transaction; setBackendContext(null) removes the entry
     * instead of storing null.
     */
    private final ThreadLocal<TransactionContext5> backendContext = new ThreadLocal<TransactionContext5>();
    private final ConfigObservers observers = new ConfigObservers();
    private final BooleanPropertyRegistry propertyStore = new BooleanPropertyRegistry();
    // The node's error counts (error.common.ErrorCollector), the info points' metrics recorder
    // (pojo.InfoPointInterceptor) and the one-time notice of an info point hit outside any transaction.
    private final ErrorMetrics errorMetrics = new ErrorMetrics((errorId, count) -> {
        MetricsRecorder recorder = getMetricsRecorder();
        if (recorder != null) {
            recorder.recordErrorsPerMinute(errorId, count.intValue());
        }
    });
    private final ErrorEventMetrics errorEventMetrics = new ErrorEventMetrics();
    private TransactionMetricsRecorder infoPointRecorder;
    /**
     * Flips to true once, which lets handleMissingContext log at info level exactly once across
     * all threads.
     */
    private final AtomicBoolean missingContextLogged = new AtomicBoolean();
    private ExitCallReporter exitReporter;
    private BackendDiscoveryConfigurator backendRegistry;
    private NetworkReporter networkReporter;

    /** Tells the registered observers that the configuration changed. */
    private static final class ConfigObservers extends Observable {
        /**
         * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged
         * must come first; the observers are called on the calling thread.
         */
        void changed() {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Builds only the field defaults; every collaborator arrives later through initialize.
     */
    public TransactionMonitor() {
    }

    // ------------------------------------------------------------------------------------------------ life cycle

    /** Hands the monitor what it works with; called once the service has its context. */
    public void initialize(ServiceContext serviceContext, AgentContext agentContext, CommonServices commonServices,
                           SnapshotManager snapshotManager, IConfigManager configManager, IBciEngine bciEngine,
                           EnvironmentInfo environment) {
        this.serviceContext = serviceContext;
        this.agentContext = agentContext;
        this.commonServices = commonServices;
        this.snapshotManager = snapshotManager;
        this.configManager = configManager;
        this.bciEngine = bciEngine;
        this.environment = environment;
        // Read after configManager is assigned, since the channel comes from it; it is null when
        // no config manager is given.
        IConfigurationChannel channel = getConfigurationChannel();
        // Built first because the processors' cache, the business transaction registry, the
        // backend configurator and the tracker all depend on the registry being set.
        this.exitCallRegistry = new ExitCallRegistry(this, null);
        // The exit-call processors resolve backends in this hub's registry (a restarted service's too)
        AbstractExitCallProcessor.setCache(exitCallRegistry);
        // Every name change the registry reports calls configurationChanged, so observers hear of
        // it as they do of a controller update.
        this.transactionRegistry = new BusinessTransactionRegistry(channel, names -> configurationChanged(), environment, exitCallRegistry, this);
        this.backendRegistry = new BackendDiscoveryConfigurator(exitCallRegistry, ExitPointPolicyFactory.getInstance());
        this.networkReporter = new NetworkReporter();
        this.serviceEndpointStore = null; // registers through this start's channel: built again on first use
        // Exit-call metrics are aggregated under the "node" root with this node's component id.
        this.exitReporter = new ExitCallReporter(new MetricAggregator(null, "node", TransactionMonitorService3.getComponentId()), this);
        // Built here but started only by Services.start.
        this.errorService = new ErrorMonitorService(bciEngine, configManager, commonServices, this, environment);
        // The tracker keeps its transactions in a transaction map (the name registry is not one: it refuses lookups)
        this.transactionTracker = new TransactionTracker(configManager, environment, Collections.<String, String>emptyMap(),
                new DefaultTransactionMap(), null);
        // Both recorders begin collecting at once, so metrics recorded right after initialize are
        // kept.
        this.metricsRecorder = new MetricsRecorder(serviceContext.getAgentContext());
        this.metricsRecorder.startCollection();
        // Same kernel context, but rooted at MONITORED_METRIC_ROOT instead of the default root.
        this.monitoredMetricsRecorder = new MetricsRecorder(serviceContext.getAgentContext(), MONITORED_METRIC_ROOT);
        this.monitoredMetricsRecorder.startCollection();
    }

    public void configure(ConfigData configuration) {
        this.configuration = configuration;
        // The header length is applied again on every configure; getMaxCorrelationHeaderSize is a
        // constant, so each call sets the same value.
        CorrelationHeader.setMaxLength(getMaxCorrelationHeaderSize());
    }

    public void setExitPointHandlers(ExitPointDiscoverer[] exitPointHandlers) {
        this.exitPointHandlers = exitPointHandlers;
    }

    public void setNamedExitPointHandlers(ActiveRequestMap<String, ExitPointDiscoverer> namedExitPointHandlers) {
        this.namedExitPointHandlers = namedExitPointHandlers;
    }

    public ExitPointDiscoverer[] getExitPointHandlers() {
        return exitPointHandlers;
    }

    public void enable() {
        enabled = true;
    }

    /** Stops monitoring: running transactions are forgotten and no new ones start. */
    public void disable() {
        // The flag goes off first, so startTransaction already refuses new transactions while the
        // tables are cleared; thread contexts keep whatever transaction they hold, and the
        // counters and the completed list are left alone.
        enabled = false;
        activeRequests.clear();
        handOffs.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        this.developmentMode = developmentMode;
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    public void setNoDiagnostics(boolean noDiagnostics) {
        this.noDiagnostics = noDiagnostics;
    }

    public Services getServices() {
        return services;
    }

    /** The monitor's background work: the slow-transaction and stall checks over the running transactions. */
    public final class Services {

        private ScheduledTask slowCheck;
        private ScheduledTask stallCheck;
        private long periodMillis = CHECK_INTERVAL_MS;

        /** How often the checks run, in ms; running checks are rescheduled. */
        public synchronized void setPeriod(int millis) {
            // Non-positive and unchanged periods are ignored. Example: running at 1000 ms,
            // setPeriod(500) cancels both checks and schedules them again at 500 ms; when the
            // checks are not running it only stores 500 for the next start.
            if (millis <= 0 || millis == periodMillis) {
                return;
            }
            periodMillis = millis;
            // stop and start run here under the same Services lock, which Java monitors allow
            // because they are reentrant.
            if (slowCheck != null) {
                stop();
                start();
            }
        }

        public synchronized void start() {
            // A second call schedules nothing, and before initialize has set environment the call
            // does nothing at all, so start must be called again afterwards.
            if (slowCheck != null || environment == null) {
                return;
            }
            IConfigurationChannel channel = getConfigurationChannel();
            // Both checks share activeRequests and take the configuration channel as it is now;
            // the first run comes one period after start.
            slowCheck = environment.scheduleAtFixedRate(new SlowTransactionChecker(activeRequests, channel, snapshotManager),
                    periodMillis, periodMillis, AgentTimeUnit.MILLISECONDS);
            stallCheck = environment.scheduleAtFixedRate(new StallMonitorTask(activeRequests, channel, thresholdEvaluator,
                    snapshotManager), periodMillis, periodMillis, AgentTimeUnit.MILLISECONDS);
            // The error service starts with the checks, so a setPeriod restart calls
            // errorService.start again.
            if (errorService != null) {
                errorService.start();
            }
        }

        public synchronized void stop() {
            // stallCheck is always scheduled and cancelled together with slowCheck, so testing
            // slowCheck alone is enough.
            if (slowCheck != null) {
                slowCheck.cancel(false);
                stallCheck.cancel(false);
                slowCheck = null;
                stallCheck = null;
            }
        }
    }

    // ------------------------------------------------------------------------------------------------ custom activities

    /**
     * The exit-call context a custom activity's data object stands for: on the server side of the activity the
     * calling thread continues it.
     */
    public ExitCallContext createExitCallContext(Object endpoint, boolean clientRequest) {
        // String.valueOf turns a null endpoint into the text "null" rather than failing.
        ExitCallContext context = new ExitCallContext(String.valueOf(endpoint));
        // Only the server side sets the thread's exit call, so getExitCallContext on this thread
        // then returns it; a client request just gets the object back.
        if (!clientRequest) {
            getThreadContext().setExitCall(context);
        }
        return context;
    }

    /** A custom activity's call ended: the thread's caller trace entry from before it comes back. */
    public void finishExitCall(TransactionContext4 previousEntry, TransactionContext3 previousState) {
        // With no saved state the calling thread's own context is restored, so the call must end
        // on the thread that started it.
        TransactionContext3 state = previousState != null ? previousState : getThreadContext();
        state.restoreContext(previousEntry);
    }

    /**
     * Starts the transaction that continues an upstream tier's call on this thread: the business transaction is the
     * one of the exit path the call came by (a bounded one, by the component and the path).
     */
    public TransactionContext5 startBackendTransaction(List<?> hostNames, List<?> appNames, List<?> btNames,
            List<?> eventGuids, List<?> correlationIds, List<String> nodeIds, BusinessTransactionType transactionType,
            TransactionEntryPointType entryPointType, List<ExitPointDescriptor> exitPoints) {
        // Before initialize there is no registry, and no transaction is started.
        if (transactionRegistry == null) {
            return null;
        }
        // Looked up by this node's component id together with the exit path the call came by.
        BusinessTransaction2 bt = transactionRegistry.getOrCreateByKey(TransactionMonitorService3.getComponentId(), exitPoints);
        TransactionContext5 tx = startTransaction(bt);
        // startTransaction may return a transaction that already runs on the thread, whose exit
        // points are then replaced; a null result, as when monitoring is off, skips this step and
        // is returned as it is.
        if (tx instanceof ChildTransaction) {
            ((ChildTransaction) tx).setExitPoints(exitPoints);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("continuing " + entryPointType + "/" + transactionType + " call from " + hostNames + " " + appNames
                    + " " + btNames + " " + eventGuids + " " + correlationIds + " " + nodeIds + ": " + tx);
        }
        return tx;
    }

    /**
     * Built with this monitor during construction, before initialize has supplied any
     * collaborators.
     */
    private final ExitCallCache valueCache = new ExitCallCache(this);

    /** The identity values the exit-call processors resolved, by the exit call's key. */
    public ExitCallCache getValueCache() {
        return valueCache;
    }

    private final IdentifierStore identifierStore = new IdentifierStore();

    public IdentifierStore getIdentifierStore() {
        return identifierStore;
    }

    /** The unique identifiers application code gives its transactions (the demarcator API), by transaction. */
    public final class IdentifierStore {

        /**
         * ConcurrentHashMap rejects null values, so setIdentifier(null) throws while a transaction
         * is running; entries leave when onTransactionEnd releases their transaction.
         */
        private final Map<TransactionContext5, String> identifiers = new ConcurrentHashMap<TransactionContext5, String>();

        /** The calling thread's transaction's identifier, or null. */
        public String getIdentifier() {
            TransactionContext5 tx = getCurrentTransaction();
            return tx != null ? identifiers.get(tx) : null;
        }

        public boolean setIdentifier(String identifier) {
            // With no transaction on the calling thread nothing is stored, and false tells the
            // caller so; otherwise an earlier identifier is replaced.
            TransactionContext5 tx = getCurrentTransaction();
            if (tx == null) {
                return false;
            }
            identifiers.put(tx, identifier);
            return true;
        }

        void release(TransactionContext5 tx) {
            identifiers.remove(tx);
        }
    }

    // ------------------------------------------------------------------------------------------------ thread state

    public ThreadTracker getThreadTracker() {
        return threadTracker;
    }

    /** The calling thread's transaction context. */
    public TransactionContext3 getThreadContext() {
        // Never null: the tracker creates a context on a thread's first call.
        return threadTracker.getDataCollector();
    }

    /** The transaction running on the calling thread, or null. */
    public TransactionContext5 getCurrentTransaction() {
        return getThreadContext().getTransaction();
    }

    /** The pending caller trace entry of the calling thread, or null. */
    public TransactionContext4 getCallerTraceEntry() {
        return getThreadContext().getCallerTraceEntry();
    }

    /** The exit call the calling thread is inside of, when it continues no transaction of its own. */
    public ExitCallContext getExitCallContext() {
        return getThreadContext().getExitCall();
    }

    /** The exit call being timed by the calling thread's transaction. */
    public TransactionRecord getTransactionRecord() {
        TransactionContext5 tx = getCurrentTransaction();
        return tx != null ? tx.getRecord() : null;
    }

    public void setCurrentTransaction(TransactionContext5 transaction) {
        getThreadContext().setTransaction(transaction);
    }

    public void clearCurrentTransaction() {
        getThreadContext().clearTransaction();
    }

    // ------------------------------------------------------------------------------------------------ transactions

    /** Starts a transaction of the business transaction on the calling thread, unless one runs there already. */
    public TransactionContext5 startTransaction(BusinessTransaction2 bt) {
        // Refuses while monitoring is disabled or without a business transaction, and returns
        // null.
        if (!enabled || bt == null) {
            return null;
        }
        TransactionContext3 thread = getThreadContext();
        TransactionContext5 current = thread.getTransaction();
        // A thread runs one transaction at a time: a nested entry point joins the outer
        // transaction instead of replacing it, and the bt passed in is then ignored.
        if (current != null) {
            return current;
        }
        // The new transaction is bound to the calling thread but is not yet in activeRequests; the
        // slow and stall checks see it only after startTransaction(transaction, collector).
        ChildTransaction tx = new ChildTransaction(bt, Thread.currentThread(), this);
        thread.setTransaction(tx);
        return tx;
    }

    /**
     * A matched entry point starts capturing its transaction: it is counted, handed to the slow and stall checks
     * and takes the call-stack collector the entry asked for.
     */
    public void startTransaction(TransactionContext5 transaction, CallStackCollector collector) {
        if (transaction == null) {
            return;
        }
        // Counted on every call, so starting the same transaction twice counts it twice while
        // activeRequests keeps one entry.
        startedCount.incrementAndGet();
        if (collector != null && transaction instanceof ChildTransaction) {
            ((ChildTransaction) transaction).setCallStack(collector);
        }
        // The caller trace entry read here is the calling thread's, so this should run on the
        // transaction's own thread; a second call replaces the earlier timing record.
        activeRequests.put(transaction, new ThreadTimingRecord(transaction.getThread(), transaction.getStartTime(),
                getCallerTraceEntry()));
    }

    /**
     * A transaction ended: it leaves the running set, its errors go to the error service and it is counted, once (the
     * entry's end and the tracker's completion both report it).
     */
    public void onTransactionEnd(TransactionContext5 transaction) {
        // The isCompleted guard lets the entry's end and the tracker's completion both call this
        // while only the first call acts.
        if (transaction == null || transaction.isCompleted()) {
            return;
        }
        // Leaving the running table first keeps the slow and stall checks from picking up a
        // transaction that is ending.
        activeRequests.remove(transaction);
        identifierStore.release(transaction);
        // errorHandled stops errors from going to the error service twice; only a ChildTransaction
        // records the flag, and a transaction already marked handled sends nothing.
        if (transaction.hasErrors() && errorService != null && !transaction.isErrorHandled()) {
            for (ErrorRecord error : transaction.getErrors()) {
                errorService.onTransactionEnd(error);
            }
            if (transaction instanceof ChildTransaction) {
                ((ChildTransaction) transaction).setErrorHandled(true);
            }
        }
        transaction.setCompleted(true);
        completedCount.incrementAndGet();
        completed.add(transaction);
        TransactionStatsReporter.submit(transaction.getMetrics());
        // detach clears only the calling thread's context, so a transaction ended from another
        // thread stays on its own thread's context.
        detach(transaction);
    }

    /** The transaction no longer runs on the calling thread. */
    public void detach(TransactionContext5 transaction) {
        // Compared by identity, so any other transaction running on this thread is left in place.
        if (getThreadContext().getTransaction() == transaction) {
            clearCurrentTransaction();
        }
    }

    /** A transaction the demarcator begun or continued is running: it is started and its exit calls are timed. */
    public void activate(TransactionContext5 transaction) {
        transaction.markStarted();
    }

    /** The errors of a transaction that nobody handled count for the business transaction of that id. */
    public void reportErrors(TransactionContext5 transaction, long businessTransactionId) {
        // Nothing is counted when the transaction has no errors.
        java.util.Collection<ErrorRecord> errors = transaction.getErrors();
        if (errors == null || errors.isEmpty()) {
            return;
        }
        // An unknown id falls back to the transaction's own business transaction; what is recorded
        // is the number of errors, not the records themselves.
        BusinessTransaction2 bt = getBusinessTransaction(Long.valueOf(businessTransactionId));
        errorEventMetrics.record(bt != null ? bt : transaction.getBusinessTransaction(), errors.size());
    }

    /**
     * The business transaction an asynchronous fork of a transaction runs under: the parent's own one, or else the
     * one of the exit path it came by.
     */
    public BusinessTransaction2 findBusinessTransaction(long businessTransactionId, List<ExitPointDescriptor> exitPath) {
        BusinessTransaction2 bt = getBusinessTransaction(Long.valueOf(businessTransactionId));
        // The exit path is used only when the id finds nothing, and never before initialize; the
        // result may still be null.
        if (bt == null && transactionRegistry != null && exitPath != null) {
            bt = transactionRegistry.getOrCreateByKey(TransactionMonitorService3.getComponentId(), exitPath);
        }
        return bt;
    }

    /** The name this tier's hop carries when a transaction is forked asynchronously: the node's component id. */
    public String getAsyncExitName() {
        return String.valueOf(TransactionMonitorService3.getComponentId());
    }

    private final AsyncTransactionTracker asyncTracker = new AsyncTransactionTracker();

    /** The demarcator's asynchronous transactions still running. */
    public AsyncTransactionTracker getAsyncTracker() {
        return asyncTracker;
    }

    /** The entry interceptor that created the calling thread's transaction has ended it. */
    public void onTransactionEnd(boolean callerTraceEntryEnded) {
        TransactionContext5 transaction = getCurrentTransaction();
        if (transaction != null) {
            onTransactionEnd(transaction);
        }
        // The caller trace entry is cleared even when no transaction ran on the thread.
        if (callerTraceEntryEnded) {
            getThreadContext().clearCallerTraceEntry();
        }
    }

    /** A stalled transaction whose thread never came back is given up. */
    public void onTransactionAbandoned(TransactionContext5 transaction, ThreadTimingRecord timing) {
        // Only the running table and the active flag change: an abandoned transaction is not
        // counted as completed, its errors are not sent, and it stays on its thread's context.
        activeRequests.remove(transaction);
        transaction.setStallMessage(transaction.getStallMessage());
        transaction.setActive(false);
    }

    public void markEntryAttempt() {
        entryAttempts.incrementAndGet();
    }

    public void onEntryError() {
        entryErrors.incrementAndGet();
    }

    public void countSkippedEntry() {
        skippedEntries.incrementAndGet();
    }

    public int getStartedCount() {
        return startedCount.get();
    }

    public int getCompletedCount() {
        return completedCount.get();
    }

    /** The transactions ended since the last call, in the order they ended. */
    public List<TransactionContext5> takeCompleted() {
        // The copy and the clear run under the list's own lock, the one every synchronizedList
        // call takes, so a transaction added meanwhile lands in this batch or the next and none is
        // lost; when nothing ended, an empty list comes back.
        synchronized (completed) {
            List<TransactionContext5> taken = new ArrayList<TransactionContext5>(completed);
            completed.clear();
            return taken;
        }
    }

    /** The transactions running now, with their timing records. */
    /** The timing record of the transaction that runs on the thread of this context, or null when none runs. */
    public ThreadTimingRecord getTimingRecord(TransactionContext3 threadContext) {
        // The context may belong to another thread: the lookup goes by the transaction it holds,
        // not by the calling thread.
        TransactionContext5 transaction = threadContext.getTransaction();
        return transaction != null ? activeRequests.get(transaction) : null;
    }

    public ActiveRequestMap<TransactionContext5, ThreadTimingRecord> getActiveRequests() {
        return activeRequests;
    }

    public boolean isTrackingContext(TransactionContext5 transaction) {
        // Running means present in activeRequests, so a transaction started by
        // startTransaction(bt) alone is not tracked yet.
        return transaction != null && activeRequests.containsKey(transaction);
    }

    public boolean shouldClearCallGraph() {
        return !enabled;
    }

    public boolean isThrottled() {
        return throttled;
    }

    public void markThrottled() {
        throttled = true;
    }

    public boolean isErrorReported() {
        return errorReported;
    }

    public void markErrorReported() {
        errorReported = true;
    }

    // ------------------------------------------------------------------------------------------------ snapshots

    public void captureSnapshot(TransactionContext5 transaction, long startTime) {
        // No snapshot is finished while diagnostics are off or when no snapshot manager was given.
        if (snapshotManager != null && !noDiagnostics) {
            snapshotManager.finishSnapshot(transaction, startTime);
        }
    }

    public void prepareSnapshot(TransactionContext5 transaction) {
        // Metrics are flushed only for a ChildTransaction that has a snapshot.
        if (transaction instanceof ChildTransaction && transaction.getSnapshot() != null) {
            ((ChildTransaction) transaction).flushMetrics();
        }
    }

    public void submitSnapshot(TransactionContext5 transaction) {
        if (snapshotManager != null && transaction.getSnapshot() != null) {
            snapshotManager.endSnapshot(transaction);
        }
    }

    public boolean shouldSummarize(TransactionContext5 transaction) {
        return transaction.hasSnapshot() || transaction.hasErrors();
    }

    public void attachCallStack(TransactionContext5 transaction, CallStackCollector collector) {
        if (transaction instanceof ChildTransaction) {
            ((ChildTransaction) transaction).setCallStack(collector);
        }
    }

    public void addHotspotData(TransactionContext5 transaction, HotspotCollector collector) {
        if (snapshotManager != null && transaction.getSnapshot() != null) {
            snapshotManager.addHotspots(transaction, collector);
        }
    }

    private final DynamicConfigurator dynamicConfigurator = new DynamicConfigurator();

    public DynamicConfigurator getDynamicConfigurator() {
        return dynamicConfigurator;
    }

    /**
     * The backend transaction a correlated call begins while this node does not track transactions on its own: it
     * is captured when the caller's diagnostic session (the "dn" cookie of its correlation header) asks for it.
     */
    public static final class DynamicConfigurator {

        public void apply(TransactionContext5 context, String diagnosticCookie) {
            // Any non-empty cookie triggers the snapshot; the cookie's value is not read.
            if (diagnosticCookie != null && diagnosticCookie.length() > 0) {
                context.setSnapshotTriggered(true);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------ hand-offs

    private final ExitCallTracker exitCallTracker = new ExitCallTracker();

    /** The ids of the exit point names (one registry for the agent). */
    public ExitPointRegistry getExitPointRegistry() {
        return ExitPointRegistry.getInstance();
    }

    public ExitCallTracker getExitCallTracker() {
        return exitCallTracker;
    }

    /** The exit call the calling thread makes or continues now. */
    public final class ExitCallTracker {

        public ExitCallContext getCurrentCall() {
            return getThreadContext().getExitCall();
        }

        /** A continued (handed-off) exit call ends on the calling thread: it is done, and the thread leaves it. */
        public void endExitCall(ExitCallContext context) {
            // The call is marked completed whichever thread ends it, but a thread leaves only the
            // call it holds, so a thread that has already moved on to another call keeps that
            // call.
            context.setCompleted(true);
            TransactionContext3 thread = getThreadContext();
            if (thread.getExitCall() == context) {
                thread.setExitCall(null);
            }
        }

        @Override
        public String toString() {
            return String.valueOf(getCurrentCall());
        }
    }

    /** Remembers the snippet handed to an object that carries work to another thread. */
    public ExitCallContext2 registerExitCallContext(Object carrier, ExitCallContext2 snippet) {
        // The previous snippet for the same carrier is replaced and returned, or null when there
        // was none.
        return handOffs.put(carrier, snippet);
    }

    /** The snippet handed to the object, taken off the table. */
    public ExitCallContext2 getExitCallContext(Object carrier) {
        // remove rather than get, so a single consumer takes the snippet; the null test avoids the
        // exception ConcurrentHashMap throws for a null key.
        return carrier != null ? handOffs.remove(carrier) : null;
    }

    // ------------------------------------------------------------------------------------------------ components

    public IConfigurationChannel getConfigurationChannel() {
        return configManager != null ? configManager.getIConfigChannel() : null;
    }

    public IConfigManager getConfigManager() {
        return configManager;
    }

    public ConfigData getConfiguration() {
        return configuration;
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    public AgentContext getAgentContext() {
        return agentContext;
    }

    public CommonServices getCommonServices() {
        return commonServices;
    }

    public IBciEngine getBciEngine() {
        return bciEngine;
    }

    public SnapshotManager getSnapshotManager() {
        return snapshotManager;
    }

    public SnapshotService getSnapshotService() {
        // Null before initialize; otherwise the SnapshotService registered with the service
        // context.
        return serviceContext != null ? (SnapshotService) serviceContext.getService(SnapshotService.class) : null;
    }

    public TransactionNameRegistry getNameRegistry() {
        return nameRegistry;
    }

    public BusinessTransactionRegistry getTransactionRegistry() {
        return transactionRegistry;
    }

    public ExitCallRegistry getExitCallRegistry() {
        return exitCallRegistry;
    }

    /** The correlation maps of the transactions (read by TransactionContextListBuilder). */
    public CorrelationRegistry getCorrelationRegistry() {
        return correlationRegistry;
    }

    public ExitCallMonitor getExitCallMonitor() {
        return exitCallMonitor;
    }

    public ExitCallExclusions getTransactionPolicy() {
        return exitCallExclusions;
    }

    public ErrorMonitorService getErrorService() {
        return errorService;
    }

    // Members of the error and info-point block above.
    public ErrorMetrics getErrorMetrics() {
        return errorMetrics;
    }

    public ErrorEventMetrics getErrorEventMetrics() {
        return errorEventMetrics;
    }

    /** The info points' metrics recorder, made on first use over the kernel's metrics. */
    public synchronized TransactionMetricsRecorder getInfoPointRecorder() {
        // Synchronized so that concurrent first calls build one recorder; serviceContext is
        // dereferenced, so this must not run before initialize.
        if (infoPointRecorder == null) {
            infoPointRecorder = new TransactionMetricsRecorder(serviceContext.getAgentContext());
        }
        return infoPointRecorder;
    }

    /** An info point was hit on a thread with no transaction: said once, then only at debug level. */
    public void handleMissingContext() {
        // compareAndSet lets exactly one caller across all threads win the info message; every
        // later hit logs only when debug is on.
        if (missingContextLogged.compareAndSet(false, true)) {
            logger.info("info point hit outside any business transaction; further such hits are logged at debug level");
        } else if (logger.isDebugEnabled()) {
            logger.debug("info point hit outside any business transaction");
        }
    }

    private final OverflowBackendResolver overflowBackendResolver = new OverflowBackendResolver();

    public OverflowBackendResolver getOverflowBackendResolver() {
        return overflowBackendResolver;
    }

    /**
     * The backend an exit call is counted under once the registry holds as many backends as it may: the destination
     * the naming policy gave the call, else its exit type.
     */
    public static final class OverflowBackendResolver {
        public String resolve(String destination, ExitCallInfo info) {
            // A null or empty destination falls through to the exit type; info must then be
            // non-null, and with no exit type the result is null.
            if (destination != null && !destination.isEmpty()) {
                return destination;
            }
            return info.getExitPointType() != null ? ConfigKeys.keyFor(info.getExitPointType(), info.getExitPointType()) : null;
        }
    }

    /**
     * Exit points are named from their resolved backends. The first commit reads this setting under a hidden name,
     * so it keeps its default here: on.
     */
    public boolean isExitPointNamingEnabled() {
        return true;
    }

    public TransactionCorrelator getTransactionCorrelator() {
        return transactionCorrelator;
    }

    public CorrelationCache getCorrelationCache() {
        return correlationCache;
    }

    public ThresholdProvider getThresholdEvaluator() {
        return thresholdEvaluator;
    }

    public RequestContextStore getContextStore() {
        return contextStore;
    }

    /** How long a pending caller trace entry may wait for its transaction, in milliseconds. */
    public long getDefaultTimeoutMillis() {
        // The timer is multiplied by 1000, so a value of 30 gives 30000 ms.
        return TransactionMonitorService3.getLongTimer() * 1000L;
    }

    public TransactionTracker getTransactionTracker() {
        return transactionTracker;
    }

    public MetricReporter getMetricsReporter() {
        return metricsReporter;
    }

    public MetricsRecorder getMetricsRecorder() {
        return metricsRecorder;
    }

    /** The counters of every monitored transaction, background and continuing ones too. */
    public MetricsRecorder getMonitoredMetricsRecorder() {
        return monitoredMetricsRecorder;
    }

    public TransactionMetricsTracker getMetricsTracker() {
        return metricsTracker;
    }

    public void setMetricsTracker(TransactionMetricsTracker metricsTracker) {
        this.metricsTracker = metricsTracker;
    }

    /** The timestamp metrics of the current minute are reported under. */
    public long getMetricTimestamp() {
        // Integer division floors to the minute. Example: 125500 ms gives 120000, and every time
        // from 120000 to 179999 gives the same stamp.
        return Clock.now() / 60000L * 60000L;
    }

    private final TransactionSettings transactionSettings = new TransactionSettings();

    /** The defaults every business transaction the registry creates starts with. */
    public TransactionSettings getTransactionSettings() {
        return transactionSettings;
    }

    /** No maximum count of business transactions applies (the maximum is not positive). */
    public boolean isTransactionLimitDisabled() {
        // Example: a maximum of 0 or -1 disables the limit, while 1 does not.
        return getMaxTransactions() <= 0;
    }

    private final BtDiscoveryHandler discoveryTracker = new BtDiscoveryHandler(null);

    /**
     * The business-transaction discovery sessions of the controller: the kernel's session handler once the kernel
     * runs one, else the monitor's own, which stays inactive.
     */
    public BtDiscoveryHandler getDiscoveryTracker() {
        // Asked anew on every call, so the kernel's handler is used as soon as the kernel has one;
        // the monitor's own handler, built with null, is only the fallback.
        TransientOperationRouter router = LifeCycleManager.getSharedContext();
        BtDiscoveryHandler handler = router != null ? router.getDiscoveryHandler() : null;
        return handler != null ? handler : discoveryTracker;
    }

    private final ServiceEndpointProcessor serviceEndpointProcessor = new ServiceEndpointProcessor();

    /** The node's switch of service-endpoint detection. */
    public ServiceEndpointProcessor getServiceEndpointProcessor() {
        return serviceEndpointProcessor;
    }

    public ServiceEndpointStore getServiceEndpointStore() {
        // Built on the first call and kept; getCurrentServiceEndPoints answers 0 until then.
        if (serviceEndpointStore == null) {
            serviceEndpointStore = new ServiceEndpointCache(new WarningCounter(this, ServiceEndpointCache.MAX_CACHE_SIZE), this,
                    AgentConfiguration.getInstance());
        }
        return serviceEndpointStore;
    }

    // ------------------------------------------------------------------------------------------------ settings

    /**
     * A setting of the monitor: the controller's extended node configuration overrides the service's properties,
     * both keyed by the setting's name.
     */
    private String setting(String key) {
        // The exact key is looked up; null comes back when neither source has it or no
        // configuration has been set yet.
        String value = extendedConfig.get(key);
        if (value == null && configuration != null && configuration.getProperties() != null) {
            value = configuration.getProperties().get(key);
        }
        return value;
    }

    private boolean flag(String key, boolean defaultValue) {
        String value = setting(key);
        // Only a missing setting gives the default; a set value is trimmed and parsed, so " TRUE "
        // is true while "yes" or "1" is false.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    /** The extended node configuration the controller sent; it overrides the service's properties. */
    public void applyExtendedConfig(NameValuePair[] pairs) {
        // A fresh map is filled and then swapped in, so the previous overrides are dropped
        // entirely, and a null array leaves no overrides at all.
        Map<String, String> applied = new ConcurrentHashMap<String, String>();
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                // Pairs with a null name or value are skipped, and a repeated name keeps its last
                // value.
                if (pair != null && pair.getName() != null && pair.getValue() != null) {
                    applied.put(pair.getName(), pair.getValue());
                }
            }
        }
        // Observers are told after the new map is in place, so they read the new settings.
        extendedConfig = applied;
        configurationChanged();
    }

    /** Whether the HTTP request data of slow and stalled transactions goes into their snapshots. */
    public boolean isHttpDataCollectionEnabled() {
        return TransactionMonitorService3.dataCollectionEnabled;
    }

    /** Which transactions keep their sampled call stack whatever the per-transaction snapshot limit says. */
    public RetentionPolicy getRetentionPolicy() {
        return retentionPolicy;
    }

    /** A diagnostic session's requests keep their call stacks. */
    public static final class RetentionPolicy {
        public boolean shouldRetain(TransactionContext5 transaction) {
            return transaction.isDiagnosticSession();
        }
    }

    /**
     * Read from the service on every call, so a change to the service's maximum shows at once
     * here.
     */
    public int getMaxTransactions() {
        return TransactionMonitorService3.getMaxTransactions();
    }

    /**
     * From here on, the settings getters return constants that no setting or controller value
     * reaches, so changing one of these behaviors means changing the value returned.
     */
    public boolean isBTLockdownInEffect() {
        return false;
    }

    public boolean isEnableOnReceiveCorrelation() {
        return true;
    }

    public boolean isEnableCompletionListenerCorrelation() {
        return true;
    }

    public boolean isCollectUserDataSync() {
        return false;
    }

    /** HTTP error codes (4xx/5xx) count as errors unless the controller's error configuration says otherwise. */
    public boolean isDefaultHttpErrorCodesEnabled() {
        return true;
    }

    public boolean isCaptureErrorURLs() {
        return true;
    }

    public boolean isBTCPUMonitoringEnabled() {
        return true;
    }

    public int getMinLoadForDiagnosticSessionEvaluation() {
        return 10;
    }

    public int getMinSlowRequestCaptureTime() {
        return 10;
    }

    public boolean isFallBackToWebServiceUri() {
        return false;
    }

    public boolean isUseOldServletSplitOnGetParameterRule() {
        return false;
    }

    public int getMaxDataGatherer() {
        return 20;
    }

    public int getMaxDataLengthPerGatherer() {
        return 1024;
    }

    public int getMaxDataPointsPerGatherer() {
        return 10;
    }

    public int getMaxPreparedStatementGlobalCacheSize() {
        return 1000;
    }

    public int getMinARTToCaptureBTCPU() {
        return 0;
    }

    public int getHttpBackendResolutionFirstNSegments() {
        return 0;
    }

    public int getHttpBackendResolutionLastNSegments() {
        return 0;
    }

    public int getMaxDiscoveredBackends() {
        return 300;
    }

    public boolean isEnableEueCorrelationForPartialSnapshot() {
        return false;
    }

    public int getMaxLogMessagesPerSnapshot() {
        return 20;
    }

    public boolean isCorrelationSplitDisabled() {
        return false;
    }

    public boolean isAxis2TransportCorrelationEnabled() {
        return false;
    }

    public boolean isIgnoreExitCallOnReEntry() {
        return true;
    }

    public boolean isPoolableHashMapEnabled() {
        return true;
    }

    public boolean isSaveAllExitCalls() {
        return false;
    }

    public int getMaxDeferredExitCallCount() {
        return 100;
    }

    public boolean isEnableSoapHeaderCorrelation() {
        return true;
    }

    public boolean isEnableXmlIdentification() {
        return false;
    }

    public boolean isEnableJsonIdentification() {
        return false;
    }

    public boolean isGroupUnmonitoredBackends() {
        return false;
    }

    public long getDeleteOrphanedCRCsAfter() {
        return 60;
    }

    public boolean isLocalOnlySQLCache() {
        return false;
    }

    public boolean isSpringIntegrationEntryPointDetectionEnabled() {
        return false;
    }

    public int getMaxMetricNameLength() {
        return 1024;
    }

    /**
     * configure and configurationChanged use it to size CorrelationHeader.
     */
    public int getMaxCorrelationHeaderSize() {
        return 4096;
    }

    /** Whether outgoing correlation headers have hit the size limit often enough to have been warned about. */
    public boolean isNumMaxCorrelationHeaderSizeWarningsHit() {
        // True once the counter reaches 10.
        return correlationHeaderSizeWarnings.get() >= 10;
    }


    public boolean isPercentileMetricsEnabled() {
        return false;
    }

    public boolean isErrorPropagationEnabled() {
        return true;
    }

    public boolean isCollectingErrors() {
        // False before initialize, because the error service does not exist yet, and whenever
        // monitoring is off.
        return enabled && errorService != null;
    }

    public boolean shouldRecordErrorState() {
        return isCollectingErrors() && !noDiagnostics;
    }

    /** Whether the calling thread's exit calls are timed and reported. */
    public void setExitTrackingEnabled(boolean exitTrackingEnabled) {
        // One volatile flag for the whole monitor: ExitCalls.register and shouldRegisterContext
        // read it on every thread.
        this.exitTrackingEnabled = exitTrackingEnabled;
    }

    public boolean isExitTrackingEnabled() {
        return exitTrackingEnabled;
    }

    /** The agent runs with restricted rights: no diagnostics (snapshots, call graphs) are taken. */
    public boolean isRestricted() {
        return noDiagnostics;
    }

    public int getCurrentServiceEndPoints() {
        // Does not build the store, and answers 0 until getServiceEndpointStore has been called.
        return serviceEndpointStore != null ? serviceEndpointStore.size() : 0;
    }

    // The JDBC monitor's reads of the service's settings (jdbc.JdbcMonitorConfig, JdbcClassNameRegistry) and
    // its statement cache's needs (jdbc.StatementCache).

    /** A switch among the service's settings; off when it is not set. */
    public boolean isFeatureEnabled(String key) {
        return flag(key, false);
    }

    /** A comma-separated list among the service's settings; empty when it is not set. */
    public String[] getPropertyValues(String key) {
        // A blank or missing setting gives an empty array, never null.
        String value = setting(key);
        if (value == null || value.trim().length() == 0) {
            return new String[0];
        }
        // Each piece is trimmed. Example: "a, b ,c" gives a, b and c; "a,,b" keeps an empty middle
        // piece, and trailing commas add nothing because String.split drops trailing empty
        // strings.
        String[] values = value.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    /** Whether the unbounded statement cache compares statements by identity rather than by equals. */
    public boolean useIdentityCache() {
        return false;
    }

    /** Runs a cache's statistics reporter once a minute on the agent's scheduler. */
    public void registerStatsReporter(Runnable reporter) {
        // The first run comes after 60 seconds, then one every 60; each call schedules one more
        // task.
        AgentConfiguration.getScheduler().scheduleAtFixedRate(reporter, 60L, 60L, AgentTimeUnit.SECONDS);
    }

    // ------------------------------------------------------------------------------------------------ config changes

    /** Observers are told each time the controller's configuration of the monitor changed. */
    public void registerObserver(Observer observer) {
        observers.addObserver(observer);
    }

    /**
     * The header length is applied again first, so observers that react to the change see the
     * current size; they are notified on the calling thread.
     */
    public void configurationChanged() {
        CorrelationHeader.setMaxLength(getMaxCorrelationHeaderSize());
        observers.changed();
    }

    /** While frozen (development mode), the controller's configuration is not applied. */
    public boolean isConfigurationFrozen() {
        return developmentMode;
    }

    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    public void updateAsyncTransactionConfigs(AsyncTransactionConfigs configs) {
        this.asyncTransactionConfigs = configs;
    }

    private volatile Map<String, LogAppenderConfig> logAppenderConfigs = Collections.emptyMap();

    /** The log appenders' patterns the controller sent (log analytics), by the key their interceptor asks with. */
    public void updateLogAppenderConfigs(LogAppenderConfig[] configs) {
        // A null array throws at the loop, and a repeated key keeps its last config.
        Map<String, LogAppenderConfig> byKey = new HashMap<String, LogAppenderConfig>();
        for (LogAppenderConfig config : configs) {
            byKey.put(config.getKey(), config);
        }
        // The map is not changed after it is published through the volatile field, so readers need
        // no lock.
        logAppenderConfigs = byKey;
    }

    public LogAppenderConfig getLogAppenderConfig(String key) {
        return logAppenderConfigs.get(key);
    }

    public BackendDiscoveryConfigurator getBackendRegistry() {
        return backendRegistry;
    }

    public BooleanPropertyRegistry getPropertyStore() {
        return propertyStore;
    }

    public NetworkReporter getNetworkReporter() {
        return networkReporter;
    }

    /** The exit-call metrics of the node, over all business transactions. */
    public ExitCallReporter getExitReporter() {
        return exitReporter;
    }

    /** The registered business transaction of that id, else the one created by id alone. */
    public BusinessTransaction2 getBusinessTransaction(Long id) {
        // Null before initialize or for a null id.
        if (id == null || transactionRegistry == null) {
            return null;
        }
        // getByIdBoxed is tried first, and getById is asked only when it gives null.
        BusinessTransaction2 registered = transactionRegistry.getByIdBoxed(id);
        return registered != null ? registered : transactionRegistry.getById(id);
    }

    // ------------------------------------------------------------------------------------------------ backend transactions

    /** The backend transaction running on the calling thread (started from an incoming correlation), or null. */
    public TransactionContext5 getBackendContext() {
        return backendContext.get();
    }

    public void setBackendContext(TransactionContext5 context) {
        // remove rather than set(null), so the thread's entry goes away entirely.
        if (context == null) {
            backendContext.remove();
        } else {
            backendContext.set(context);
        }
    }

    public boolean isBackendTransactionActive() {
        return backendContext.get() != null;
    }

    /**
     * The calling of exit points of some types is excluded from tracking, by the monitor's settings. The settings that
     * list those types are read under hidden names (none is known here), so each list keeps its default: empty, no
     * exit call is excluded.
     */
    public final class ExitCallExclusions implements TransactionPolicy {

        /** Exit calls of these types are not tracked at all. */
        public boolean isSuppressed(TransactionExitPointType type) {
            return false;
        }

        /** Exit calls of these types are tracked only when they are not nested in another exit call. */
        public boolean isDeferred(TransactionExitPointType type) {
            return false;
        }

        /** Exit calls of these types are not tracked when made directly by the entry point. */
        public boolean isPropagationForced(TransactionExitPointType type) {
            return false;
        }

        /** Exit calls of these types stay out of snapshot call graphs. */
        public boolean isRecordSuppressed(TransactionExitPointType type, TransactionRecord record) {
            return false;
        }

        /** Exit calls under this name (a custom exit point's type or name) are tracked only inside a transaction. */
        public boolean isExcluded(String name) {
            return isAlwaysExcluded(name);
        }

        /** The exit calls of this business transaction are tracked only in its snapshots. */
        public boolean isExcluded(long businessTransactionId) {
            return false;
        }

        /** Exit calls under this name are not tracked at all. */
        public boolean isAlwaysExcluded(String name) {
            return false;
        }
    }

    /** The transactions running now, for the JMX counters. */
    public InflightTransactions getInflightTransactionTracker() {
        return inflightTransactions;
    }

    public final class InflightTransactions {

        public int getCount() {
            // Counts what is in activeRequests, so abandoned transactions no longer count, and
            // transactions started only by startTransaction(bt) do not count yet.
            return activeRequests.size();
        }

        /** The business-transaction names of the running transactions. */
        public String[] getNames() {
            List<String> names = new ArrayList<String>();
            for (TransactionContext5 key : activeRequests.keySet()) {
                BusinessTransaction2 bt = key.getBusinessTransaction();
                // A transaction without a business transaction is listed by its own name; there is
                // one name per running transaction, so names may repeat.
                names.add(bt != null ? bt.getName() : key.getTransactionName());
            }
            return names.toArray(new String[names.size()]);
        }
    }

    /** The monitor's keeping of the exit calls its transactions make. */
    private final class ExitCalls implements ExitCallMonitor {

        public void register(TransactionContext5 transaction, TransactionExitPointType type, TransactionRecord record) {
            // Recorded only with both a transaction and a record, with exit tracking on and the
            // type not suppressed.
            if (transaction != null && record != null && exitTrackingEnabled && !exitCallExclusions.isSuppressed(type)) {
                transaction.addExitCallInfo(record);
            }
        }

        public void recordSnapshotCall(TransactionContext5 transaction, SnapshotExitCall call, TransactionExitPointType type,
                                       TransactionRecord record) {
            if (transaction == null || call == null) {
                return;
            }
            ExitCallFrame frame = transaction.getExitCallFrame();
            // A frame that has reached its snapshot limit takes no more calls, and neither does a
            // suppressed type.
            if (frame != null && !frame.isSnapshotLimitReached() && !exitCallExclusions.isRecordSuppressed(type, record)) {
                frame.addCall(call);
            }
        }

        public void clear(TransactionContext5 transaction) {
            ExitCallFrame frame = transaction != null ? transaction.getExitCallFrame() : null;
            if (frame != null) {
                frame.clear();
            }
        }

        public void release(ExitCallContext2 context) {
            // Collection.remove on the values view drops one mapping whose value equals the
            // context; if the same snippet was registered under two carriers, one mapping stays.
            handOffs.values().remove(context);
        }

        public int getSlowThreshold() {
            // Fixed at 1000.
            return 1000;
        }
    }

    public boolean isStatusCountingEnabled() {
        return true;
    }

    public boolean isMethodSplitEnabled() {
        return false;
    }

    public boolean isPayloadSplitEnabled() {
        return false;
    }

    public boolean isRedirectCheckDisabled() {
        return false;
    }

    public boolean isDefaultMatchEnabled() {
        return true;
    }

    /** Request parameters are read through the container rather than parsed by the agent. */
    public boolean useContainerParameters() {
        return true;
    }

    /** No more business transactions are registered once the registry holds the maximum. */
    public boolean isBusinessTransactionLimitReached() {
        // Example: with a maximum of 50 and 50 registered this is true; a maximum of 0 or less
        // makes it true whenever the registry exists, since every size is at least that.
        return transactionRegistry != null && transactionRegistry.getAllTransactions().size() >= getMaxTransactions();
    }

    /**
     * Every request of these business transactions is captured in full. No setting lists them here: the setting
     * the monitor reads is hidden, so none is.
     */
    public boolean isCollectAll(long businessTransactionId) {
        return false;
    }

    /** A correlation header older than this is no longer continued: the id is the upstream call's time. */
    public boolean isCorrelationExpired(long correlationTime) {
        // One hour. Example: with now at 10000000 and a time of 6000000 the difference 4000000
        // exceeds 3600000, so the header has expired; a time of 0 or less never expires.
        long maxAge = 60 * 60000L;
        return correlationTime > 0 && Clock.now() - correlationTime > maxAge;
    }

    /** The upstream exit path is longer than the correlation threshold allows. */
    public boolean isCorrelationThresholdExceeded(List<ExitPointDescriptor> exitPath, String threshold) {
        if (exitPath == null || threshold == null) {
            return false;
        }
        try {
            // Example: a path of 4 hops with the threshold " 3 " exceeds it; text that is not a
            // number never does.
            return exitPath.size() > Integer.parseInt(threshold.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Transactions of these names are not monitored. The setting that lists them is hidden, so none is excluded
     * by name (the controller's exclude rules still apply at the entry points).
     */
    public boolean isTransactionExcluded(String name, TransactionEntryPointType type) {
        return false;
    }

    /** An entry point of the type was reached but no transaction started there. */
    public void skipTransaction(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType) {
        // Only the shared skipped-entries counter changes.
        skippedEntries.incrementAndGet();
    }

    /** A transaction's exit calls are registered only while it is tracked and exit tracking is on. */
    public boolean shouldRegisterContext(TransactionContext5 transaction) {
        // Both tests are needed: a transaction not yet in activeRequests registers nothing even
        // while tracking is on.
        return exitTrackingEnabled && isTrackingContext(transaction);
    }

    /** A transaction is reported unless monitoring is off or it is excluded from reporting. */
    public boolean shouldReport(TransactionContext5 transaction) {
        // A null transaction is never reported.
        return enabled && transaction != null && !transaction.isDisabled() && !transaction.isSuppressed();
    }

    // The servlet entry points' caller trace entries (http.servlet ServletInterceptor, DispatcherServletInterceptor,
    // ServletEntryPointDetector; POJO activity entries), the HTTP status guard, Mule's inbound correlation and the
    // parameters a Struts action hands to the snapshot.
    private final BooleanThreadLocalHolder errorCapture = new BooleanThreadLocalHolder();

    /** A request reached an entry point on a thread with no caller trace entry: it gets one, which the entry fills. */
    public TransactionContext4 createTransactionContext(Object request, Object response, TransactionEntryPointType entryPointType,
                                                        BusinessTransactionType transactionType) {
        // Nothing is created while monitoring is off.
        if (!enabled) {
            return null;
        }
        TransactionContext entry = new TransactionContext(entryPointType, transactionType);
        entry.setRequestObject(request);
        entry.setResponseObject(response);
        entry.setStartTime(Clock.now());
        // Replaces any caller trace entry the thread held, so getCallerTraceEntry now returns the
        // new one.
        getThreadContext().setCallerTraceEntry(entry);
        return entry;
    }

    /**
     * A rule names the business transaction of the thread's caller trace entry (a servlet split or redirect rule, a
     * POJO activity): the rule and its name join the entry, which is made when the thread has none.
     */
    public void beginTransaction(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType,
                                 IMatchPointRule rule, String name) {
        TransactionContext4 entry = getCallerTraceEntry();
        // Only an entry of the common TransactionContext type is reused; a missing entry, or one
        // of another TransactionContext4 type, is replaced by a new one. Unlike
        // createTransactionContext, this does not check whether monitoring is enabled.
        if (!(entry instanceof TransactionContext)) {
            entry = new TransactionContext(entryPointType, transactionType);
            entry.setStartTime(Clock.now());
            getThreadContext().setCallerTraceEntry(entry);
        }
        // Without a rule the entry is still made, but nothing joins it.
        if (rule != null) {
            ((TransactionContext) entry).addMatchRule(rule, name);
        }
    }

    /** Set while the calling thread records an HTTP status as an error (HttpStatusCounter), so it is not nested. */
    public BooleanThreadLocalHolder getErrorCapture() {
        return errorCapture;
    }

    /** An inbound request carries a correlation header: the cross-app state a former request left on the thread goes. */
    public void beginCorrelation() {
        getThreadContext().clearCrossAppContext();
    }

    // A transport's inbound correlation (esb.SynapseServerWorkerCorrelationInterceptor, CustomCorrelationInterceptor,
    // ThriftBinaryProtocolCorrelationReaderInterceptor): the header the request brought is taken as its correlation,
    // and leaves the thread once the request is served.
    /** True when the inbound correlation header was taken. */
    public boolean correlate(String correlationHeader) {
        // Clearing first keeps the state a previous request left on a pooled thread from mixing
        // with the new header; the result is whatever processIncomingHeader answers.
        beginCorrelation();
        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet
                .processIncomingHeader(correlationHeader);
    }

    public void clearCorrelation() {
        getThreadContext().clearCrossAppContext();
    }

    /**
     * A custom correlation (CustomCorrelationInterceptor) merged correlation data into a running
     * transaction: the data joins the correlation maps kept for it, and it takes the call-stack collector.
     */
    public void mergeTransaction(TrackedTransaction tracked, CallStackCollector collector) {
        // Each merged datum is cast to a Map, so anything else there throws ClassCastException
        // before the collector is attached.
        TransactionContext5 transaction = tracked.getTransaction();
        for (Object data : tracked.getMergedData()) {
            correlationRegistry.register(transaction, (Map) data);
        }
        attachCallStack(transaction, collector);
    }

    /** The request parameters an entry point read (a Struts action's) go to the current transaction's snapshot. */
    public void setParameters(Map<String, String[]> parameters) {
        TransactionContext5 transaction = getCurrentTransaction();
        if (transaction != null) {
            transaction.setParameters(parameters);
        }
    }


    // The custom-activity interceptors' hand-over of a correlation to the thread (common.
    // TransactionMonitorInterceptor, ActivityLoopInterceptor; the CQL incoming correlation too), the in-process
    // producer's check for a hand-off already made and its call-depth limit, the start of a transaction a split or
    // binding rule named (AbstractTransactionInterceptor), the node-level count of qualified exit calls
    // (AbstractExitPointInterceptor, AbstractExitCallMonitor) and the exit calls a handler times itself (jdbc).

    /** The correlation header a consumer found for its activity: the next entry point of the thread continues it. */
    public void setCorrelationString(String correlationString) {
        // TimeoutController.schedule(timeout, thread) can later drop this string if it is still
        // unchanged when its timer fires.
        getThreadContext().setCorrelationString(correlationString);
    }

    /** The exit call a consumer's activity carries: the thread continues it, as the server side of that call. */
    public void startWithExitCallContext(ExitCallContext context) {
        getThreadContext().setExitCall(context);
    }

    /** The snippet handed to the object, left on (remove false) or taken off the table. */
    public ExitCallContext2 getContextFor(Object carrier, boolean remove) {
        // With remove true this matches getExitCallContext but lacks its null test, so a null
        // carrier throws from ConcurrentHashMap.
        return remove ? handOffs.remove(carrier) : handOffs.get(carrier);
    }

    /** The most hops a call chain may have before a producer stops correlating further calls. */
    public int getMaxCallDepth() {
        // Read from the service on every call.
        return TransactionMonitorService3.getMaxSegments();
    }

    /**
     * A split or binding rule named the transaction of the pending caller trace entry: unless the entry is suppressed
     * the transaction starts as the entry's (counted, timed and checked for slowness), with the entry's call stack
     * when asked.
     */
    public void dispatch(TransactionContext5 transaction, TransactionContext4 entry, boolean reported, boolean collectCallStack) {
        // Nothing starts unless the caller marks the entry as reported and an entry exists;
        // whether monitoring is enabled is not checked here.
        if (reported && entry != null) {
            startTransaction(transaction, collectCallStack ? CallStackCollector.ENTRY : null);
        }
    }

    private final EumReporter eumReporter = new EumReporter();

    public EumReporter getEumReporter() {
        return eumReporter;
    }

    /** Counts the node's qualified (cross-application) exit calls in the node's exit-call metrics. */
    public final class EumReporter {

        public void recordQualifiedExitCall(String componentId, TransactionExitPointType type, String name, boolean timed,
                                            int timeTaken, boolean error, boolean tracing) {
            // Any exception is caught and logged at debug level, so counting a call never breaks
            // the application's own call.
            try {
                com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet metrics =
                        getExitReporter().getStringMetric(componentId, type, Collections.<ExitPointDescriptor>emptyList(),
                                name, timed, true);
                if (metrics != null) {
                    // A null metric set means nothing is counted; an error is passed as 1 and no
                    // error as 0, and timeTaken is passed in three places.
                    metrics.recordCall(timed, timeTaken, 1, error ? 1 : 0, false, timeTaken, timeTaken);
                }
            } catch (Exception e) {
                // tracing changes only the log text.
                logger.debug("qualified exit call not counted: " + name + (tracing ? " (traced)" : ""), e);
            }
        }
    }


    private final ExitCallMetrics exitCallMetrics = new ExitCallMetrics();

    public ExitCallMetrics getExitCallMetrics() {
        return exitCallMetrics;
    }

    /**
     * Exit calls a handler times on its own (a JDBC result set's iteration, jdbc.JdbcCallRegistry): counted in the
     * business transaction's exit-call metrics under the backend's component id, as the exit interceptors count theirs.
     */
    public final class ExitCallMetrics {

        public void record(BusinessTransaction2 bt, int timeTaken, String componentId, TransactionExitPointType type,
                           String requestId, boolean custom, boolean timed, boolean error) {
            // The calling thread's current transaction is required, so the handler must call this
            // on the thread that runs the transaction.
            TransactionContext5 transaction = getCurrentTransaction();
            // Without a business transaction, a component id or a running transaction, nothing is
            // counted.
            if (bt == null || componentId == null || transaction == null) {
                return;
            }
            // custom chooses the custom exit-call report, which takes the exit points before the
            // metric context; the plain report takes them the other way round.
            if (custom) {
                bt.getExitCallReporter().reportCustomExitCall(transaction, componentId, type, transaction.getExitPoints(),
                        transaction.getMetricContext(), timed, timeTaken, error, false, null, false);
            } else {
                bt.getExitCallReporter().reportExitCall(transaction, componentId, type, transaction.getMetricContext(),
                        transaction.getExitPoints(), timed, timeTaken, error, false, null, false);
            }
            // requestId appears only in this debug log.
            if (logger.isDebugEnabled()) {
                logger.debug("exit call of request " + requestId + " to " + componentId + " counted");
            }
        }
    }

    // What the controller's config poll hands the monitor (config.TransactionMonitorConfigUpdater). The latest
    // config objects of each kind are kept as sent, the EUM ones in a store that is emptied when applications or
    // business transactions changed. Updated applications make the exit calls resolve their backends again; a new
    // detection XML lets the transactions the controller excluded be detected again.
    private volatile Set<Object> configObjects = Collections.emptySet();
    /**
     * Volatile and replaced as a whole by updateBizConfigObjects, so readers always see a complete
     * set.
     */
    private volatile Set<Object> bizConfigObjects = Collections.emptySet();
    /**
     * Only grows, because updateEumConfigObjects adds without removing; like every
     * ConcurrentHashMap key set it rejects null elements.
     */
    private final Set<Object> eumConfigStore = ConcurrentHashMap.newKeySet();

    public void onApplicationsUpdated(Set<?> applicationIds) {
        // Clearing the name caches makes exit calls resolve their backend names again; before
        // initialize nothing is cleared.
        if (exitCallRegistry != null) {
            exitCallRegistry.clearNameCaches();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("applications updated: " + applicationIds);
        }
    }

    public void updateConfigObjects(Set<?> objects) {
        // Copied, so later changes to the caller's set do not show here; a null set throws.
        configObjects = new HashSet<Object>(objects);
    }

    public void updateBizConfigObjects(Set<?> objects) {
        bizConfigObjects = new HashSet<Object>(objects);
    }

    public void updateEumConfigObjects(Set<?> objects) {
        eumConfigStore.addAll(objects);
    }

    public Set<Object> getEumConfigStore() {
        return eumConfigStore;
    }

    public void prepareXmlConfig() {
        // Before initialize there is no registry, and nothing is cleared.
        if (transactionRegistry != null) {
            transactionRegistry.clearExcluded();
        }
    }

    private final TransientConfigHolder transientConfigHolder = new TransientConfigHolder();

    /** The transient configuration a controller's transient operation sets (AbstractEntryPointInterceptor). */
    public TransientConfigHolder getTransientConfigHolder() {
        return transientConfigHolder;
    }

    // The cross-application snapshot switch (snapshot.CrossAppSnapshotPolicy reads it; the proxy's language
    // agents set it per request) and what the JMX service learned of the application server.
    private volatile boolean crossAppSnapshotEnabled;
    private final CrossAppSnapshotManager crossAppSnapshotManager = new CrossAppSnapshotManager();
    private final ServerInfo serverInfo = new ServerInfo();

    /** Whether a request that comes with an upstream cross-application snapshot takes a snapshot here too. */
    public boolean isCrossAppSnapshotEnabled() {
        return crossAppSnapshotEnabled;
    }

    public CrossAppSnapshotManager getCrossAppSnapshotManager() {
        return crossAppSnapshotManager;
    }

    public final class CrossAppSnapshotManager {
        public void setIncomingEnabled(boolean enabled) {
            // Writes the outer monitor's volatile field, which isCrossAppSnapshotEnabled reads.
            crossAppSnapshotEnabled = enabled;
        }

        // proxy: a language agent's snapshot names the cross-application snapshot an upstream tier took of the request
        // (AgentProxyService.processSnapshot); the latest is kept for the log of the node's snapshots.
        private volatile String upstreamGuid;

        /**
         * Only the latest guid is kept; each call overwrites it.
         */
        public void recordUpstreamGuid(String guid) {
            upstreamGuid = guid;
            if (logger.isDebugEnabled()) {
                logger.debug("snapshot continues the upstream cross-application snapshot " + upstreamGuid);
            }
        }
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /** The application server the agent runs in, as its JMX beans tell (jmxservice.JmxMetricService). */
    public static final class ServerInfo {
        private volatile String serverVersion;

        public void setServerVersion(String serverVersion) {
            this.serverVersion = serverVersion;
        }
    }

    // proxy: a language agent's request continued here over an upstream exit path that resolves to this tier
    // (AgentProxyService): the continuation is counted as the entry interceptors count theirs.
    public void registerCorrelation(List<ExitPointDescriptor> exitPath) {
        if (exitPath == null || exitPath.isEmpty()) {
            return;
        }
        // The last hop is the one that reached this tier. Example: a path of A to B, then B to C,
        // is tracked under the display name and exit type of the B-to-C hop; a null or empty path
        // has already returned above.
        ExitPointDescriptor lastHop = exitPath.get(exitPath.size() - 1);
        getTransactionCorrelator().track(lastHop.getDisplayName(), exitPath, lastHop.getExitPointType());
    }
}
