/*
 * Tracks an agent's business transactions as they move from local detection to registration with
 * the controller. Named and custom entry points start as candidates (discoveredByName holds
 * deferred ones until they are promoted or discarded), while exit-call-qualified ones sit in
 * boundedByKey. A ConfigReloadTask calls refresh, which sends these through
 * BusinessTransactionFetcher and reconciles the reply: transactions given an id move into
 * transactionsByKey and transactionsById or into transactionsByIdKey, and excluded or deleted keys
 * are recorded so isExcluded refuses them later. Per-id settings kept in configurations are
 * applied when a transaction is created and pushed to live ones by applyConfiguration. The poll
 * runs at the short interval and drops to the long interval when replies stop bringing
 * discoveries, while Counter updates from the monitor resize the main maps through update.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NodeResolutionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsTracker;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransactionEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.BoundedCollections;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.collections.bounded.BoundExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer only to receive Counter values from the transaction monitor. Those values
 * become the new size bound of the candidate, by-key and by-id maps.
 */
public class BusinessTransactionRegistry extends AbstractTransactionRegistry implements Observer {

    /**
     * Poll period in seconds used at construction and again whenever a reply brings new
     * discoveries.
     */
    public static final int DEFAULT_SHORT_INTERVAL_SECONDS = 10;
    /**
     * Poll period in seconds used once doRefresh decides that polls have stopped discovering
     * anything.
     */
    public static final int DEFAULT_LONG_INTERVAL_SECONDS = 300;

    private static final int DEFAULT_RETRY_LIMIT = 10;

    /**
     * Static initializers run in textual order, so this runs before the strings table below
     * exists; it therefore calls decodeString directly instead of reading strings.
     */
    private static final Logger logger = Logger.getLogger(decodeString(toCharArray("")));
    /**
     * Wraps the same logger and is handed to the fetcher for its configuration events.
     */
    private static final AgentLogger eventLogger = new ConfigLogListener(logger);

    /**
     * Locally detected transactions still waiting for a controller id, keyed by name, entry-point
     * type and component id. doRefresh sends every entry, and reconcileCandidates removes the ones
     * that come back with an id.
     */
    private final ActiveRequestMap<TransactionEntryPointInfo, AgentBusinessTransaction> candidateByName;
    /**
     * Holds transactions from getOrCreateNamedDeferred. doRefresh does not send these; they stay
     * here until promoteCandidate moves one into candidateByName or discardCandidate drops it.
     */
    private final ActiveRequestMap<TransactionEntryPointInfo, AgentBusinessTransaction> discoveredByName;
    /**
     * Registered transactions by entry-point key, filled by reconcileCandidates and
     * createTransaction. Several keys may point at the same object when the controller gives them
     * one id.
     */
    private final ActiveRequestMap<TransactionEntryPointInfo, AgentBusinessTransaction> transactionsByKey;
    /**
     * Only key presence matters here; addEntryPointListener stores a placeholder value.
     */
    private final ActiveRequestMap<TransactionEntryPointInfo, String> entryPointListeners = new ActiveRequestMap<TransactionEntryPointInfo, String>();
    /**
     * Registered transactions by controller id. reconcileCandidates and createTransaction look
     * here first so that a second key with an already known id reuses the existing transaction.
     */
    private final ActiveRequestMap<Long, AgentBusinessTransaction> transactionsById;
    /**
     * Keys the controller reported as excluded on its latest reply. markExcluded replaces the
     * whole set, and removeTransaction and clearExcluded empty it.
     */
    private final ActiveRequestMap<TransactionEntryPointInfo, String> excludedKeys;
    /**
     * Deleted keys accumulate across polls and are dropped only by clearAll or by the map's own
     * bound.
     */
    private final ActiveRequestMap<TransactionEntryPointInfo, String> deletedKeys;
    /**
     * Exit-call-qualified transactions waiting for an id. Their keys include the exit calls. The
     * constructor builds this map with EXCEPTION_IF_BOUND_EXCEEDED, so a full map makes put throw
     * instead of evicting; the getOrCreateBounded methods catch that.
     */
    private final ActiveRequestMap<TransactionEntryPointInfo, AgentBusinessTransaction> boundedByKey;
    /**
     * Transactions keyed by id plus exit calls. registerByKey is the only writer shown, and
     * applyConfiguration scans this map.
     */
    private final ActiveRequestMap<TransactionIdKey, AgentBusinessTransaction> transactionsByIdKey;
    /**
     * Volatile because updateResolvedIds swaps in a freshly built map instead of changing this
     * one. Each reader therefore sees either the whole old mapping or the whole new one.
     */
    private volatile ActiveRequestMap<TransactionEntryPointInfo, ComponentDescriptor> resolvedIds;
    /**
     * Per-transaction-id settings. They may arrive before the transaction exists, in which case
     * the creating method picks them up later.
     */
    private final ActiveRequestMap<Long, BTConfiguration> configurations;
    private final IConfigurationChannel channel;
    private final TransactionMonitor agentContext;
    /**
     * Not final: each interval change cancels the current task and stores the replacement here.
     */
    private ScheduledTask refreshTask;
    private final TransactionReporter reporter;
    private ExitCallRegistry exitCallRegistry;
    private NodeResolutionManager nodeResolutionManager;
    /**
     * Set by setAutoDiscovery. While false, doRefresh returns before sending anything.
     */
    private boolean enabled = true;

    /**
     * Counts replies that answered sent candidates without any discoveries. doRefresh uses it to
     * decide when to drop to the long interval, and resets it when discoveries resume in slow
     * mode.
     */
    private int emptyRefreshCount = 0;
    /**
     * Every registered transaction, in a bounded collection of 2500 entries;
     * findEntryPointIgnoringQualifier scans it.
     */
    private final Collection<AgentBusinessTransaction> allTransactions;
    private volatile int shortIntervalSeconds;
    private volatile int longIntervalSeconds;
    /**
     * True while refreshTask runs at longIntervalSeconds. It decides which of the two interval
     * setters actually reschedules.
     */
    private volatile boolean refreshSlowMode;
    private final BusinessTransactionFetcher fetcher;
    /**
     * Transactions created from an id alone by getOrCreateById.
     */
    private final ActiveRequestMap<Long, AgentBusinessTransaction> lazyById;
    /**
     * Maps each id to whether its configuration was already requested. markFetched adds ids as
     * false, and doRefresh sends the false ones and then marks them true.
     */
    private final ActiveRequestMap<Long, Flag> fetchedIds;
    /**
     * Volatile and replaced as a whole by updateRegisteredNodes, so readers never see a
     * half-filled list.
     */
    private volatile List<Object> registeredNodes = new ArrayList<Object>();

    public BusinessTransactionRegistry(IConfigurationChannel channel, TransactionReporter reporter, EnvironmentInfo environmentInfo, ExitCallRegistry exitCallRegistry, TransactionMonitor context) {
        int state = AgentFlags.state;
        this.shortIntervalSeconds = DEFAULT_SHORT_INTERVAL_SECONDS;
        this.longIntervalSeconds = DEFAULT_LONG_INTERVAL_SECONDS;
        this.channel = channel;
        this.reporter = reporter;
        // The short interval is passed as both scheduling arguments (10 s by default). doRefresh
        // and the interval setters later cancel this task and replace it.
        this.refreshTask = environmentInfo.schedule(new ConfigReloadTask(this, logger), this.shortIntervalSeconds, this.shortIntervalSeconds, AgentTimeUnit.SECONDS);

        this.nodeResolutionManager = new NodeResolutionManager(exitCallRegistry);

        this.fetcher = new BusinessTransactionFetcher(this.nodeResolutionManager, channel, logger, eventLogger);
        this.exitCallRegistry = exitCallRegistry;
        // When no monitor is passed, the service's shared monitor is used.
        this.agentContext = context == null ? TransactionMonitorService3.getTransactionMonitor() : context;

        // getMaxCount reads agentContext, so agentContext has to be assigned above before these
        // four maps are sized. That size is read only once here; after that only update changes
        // it.
        this.candidateByName = new BoundedCacheMap(getMaxCount(), strings[46], strings[48], context);
        this.discoveredByName = new BoundedCacheMap(getMaxCount(), strings[46], strings[53], context);

        this.transactionsByKey = new BoundedCacheMap(getMaxCount(), strings[46], strings[50], context);

        this.transactionsById = new BoundedCacheMap(getMaxCount(), strings[46], strings[51], context);

        // Excluded and deleted keys have fixed bounds that do not follow the transaction limit.
        this.excludedKeys = new BoundedCacheMap(2000, strings[46], strings[56], context);
        this.deletedKeys = new BoundedCacheMap<TransactionEntryPointInfo, String>(1000, strings[46], strings[52], context);

        // The only map built with the exception policy: adding beyond 500 entries throws, so
        // overflowing bounded transactions can be reported separately instead of evicting others.
        this.boundedByKey = new BoundedCacheMap(500, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, strings[46], strings[49], context);

        this.transactionsByIdKey = new BoundedCacheMap(2000, strings[46], strings[55], context);
        // Built by the same helper updateResolvedIds uses, so every replacement map keeps the same
        // bound and labels.
        this.resolvedIds = createResolvedCache(context);

        this.configurations = new BoundedCacheMap(500, strings[46], strings[58], context);
        this.allTransactions = BoundedCollections.create(2500, strings[46], strings[47], context);

        this.lazyById = new BoundedCacheMap(500, strings[46], strings[54], context);
        this.fetchedIds = new BoundedCacheMap(500, strings[46], strings[57], context);

        // Runs after every map exists, so a Counter delivered to update finds the maps it resizes.
        registerWithContext();
        if (AgentFlags.enabled) {
            state++;
            AgentFlags.state = state;
        }
    }

    /**
     * One place for the resolved-id cache's bound of 500 and its labels, shared by the constructor
     * and updateResolvedIds.
     */
    private BoundedCacheMap<TransactionEntryPointInfo, ComponentDescriptor> createResolvedCache(TransactionMonitor context) {
        BoundedCacheMap resolvedCache = new BoundedCacheMap(500, strings[46], strings[45], context);
        return resolvedCache;
    }

    public BusinessTransactionRegistry(IConfigurationChannel channel, TransactionReporter reporter, EnvironmentInfo environmentInfo, ExitCallRegistry exitCallRegistry) {
        this(channel, reporter, environmentInfo, exitCallRegistry, null);
    }

    /**
     * After this call the monitor delivers its Counter changes to update.
     */
    protected void registerWithContext() {
        this.agentContext.registerObserver(this);
    }

    /**
     * The new short interval is always stored. It only reschedules while in fast mode; in slow
     * mode it takes effect when doRefresh leaves slow mode and calls this method.
     */
    @Override
    public void setDiscoveryInterval(int intervalSeconds) {
        this.shortIntervalSeconds = intervalSeconds;
        if (!this.refreshSlowMode && this.refreshTask != null) {
            // cancel(false) lets a poll already in progress finish before the task is replaced.
            this.refreshTask.cancel(false);
            this.refreshTask = AgentConfiguration.getScheduler().schedule(new ConfigReloadTask(this, logger), intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
            logger.info(strings[33] + intervalSeconds + strings[34]);
        }
    }

    /**
     * Mirror of setDiscoveryInterval for the long interval. It reschedules only while
     * refreshSlowMode is true; otherwise the value waits for doRefresh's next switch to slow mode.
     */
    @Override
    public void setSlowDiscoveryInterval(int intervalSeconds) {
        this.longIntervalSeconds = intervalSeconds;
        if (this.refreshSlowMode && this.refreshTask != null) {
            this.refreshTask.cancel(false);
            this.refreshTask = AgentConfiguration.getScheduler().schedule(new ConfigReloadTask(this, logger), intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
            logger.info(strings[44] + intervalSeconds + strings[34]);
        }
    }

    /**
     * Cancels the current poll task and then purges the scheduler, so cancelled tasks leave its
     * queue. refreshTask must already be set, which the constructor does.
     */
    public void stopRefresh(boolean interruptFirstRun) {
        this.refreshTask.cancel(interruptFirstRun);
        AgentConfiguration.getScheduler().purge();
    }

    /**
     * Empties every transaction, key, configuration and fetch-state map and resets the exit-call
     * registry. entryPointListeners and registeredNodes are kept, and the poll task keeps running.
     */
    @Override
    public void clearAll() {
        this.transactionsByKey.clear();
        this.lazyById.clear();

        this.transactionsById.clear();

        this.transactionsByIdKey.clear();
        this.candidateByName.clear();
        this.discoveredByName.clear();
        this.boundedByKey.clear();
        this.configurations.clear();
        this.exitCallRegistry.reset();

        this.resolvedIds.clear();
        this.lazyById.clear();

        this.allTransactions.clear();
        this.excludedKeys.clear();
        this.deletedKeys.clear();

        this.fetchedIds.clear();
    }

    @Override
    public void onInit() {
    }

    @Override
    public ActiveRequestMap<TransactionEntryPointInfo, ComponentDescriptor> getResolvedIds() {
        return this.resolvedIds;
    }

    @Override
    public Collection<AgentBusinessTransaction> getAllTransactions() {
        return this.allTransactions;
    }

    @Override
    public ActiveRequestMap<TransactionIdKey, AgentBusinessTransaction> getTransactionsByIdKey() {
        return this.transactionsByIdKey;
    }

    @Override
    public ActiveRequestMap<Long, AgentBusinessTransaction> getTransactionsById() {
        return this.transactionsById;
    }

    @Override
    public Collection<AgentBusinessTransaction> getLazyTransactions() {
        return CollectionUtils2.values(this.lazyById);
    }

    @Override
    public AgentBusinessTransaction getOrCreateTransaction(String serviceEndpointName, TransactionEntryPointType serviceEndPointType, DiscoveryNamingConfig namingConfig) {
        TransactionEntryPointInfo key = new TransactionEntryPointInfo(serviceEndpointName, serviceEndPointType, this.channel.getComponentID());
        AgentBusinessTransaction existingTran = this.transactionsByKey.get(key);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[4] + existingTran + strings[3] + serviceEndpointName + " " + serviceEndPointType);
        }

        int transactionsCount = getLazyCount() + getCandidateCount();
        boolean unlimited = TransactionMonitorService3.getTransactionMonitor().isTransactionLimitDisabled();
        if (existingTran == null && (unlimited || transactionsCount < getMaxCount())) {
            existingTran = createTransaction(serviceEndpointName, serviceEndPointType, namingConfig, key);
        }
        return existingTran;
    }

    @Override
    public Long getResolvedId(String serviceEndpointName, TransactionEntryPointType serviceEndPointType) {
        Long id = null;
        TransactionEntryPointInfo key = new TransactionEntryPointInfo(serviceEndpointName, serviceEndPointType, TransactionMonitorService3.getComponentId());
        ComponentDescriptor descriptor = this.resolvedIds.get(key);
        if (descriptor != null) {
            id = descriptor.getId();
        } else {
            AgentBusinessTransaction bt = this.transactionsByKey.get(key);
            if (null != bt) id = bt.getId();
        }
        return id;
    }

    @Override
    public AgentBusinessTransaction createTransaction(String serviceEndpointName, TransactionEntryPointType serviceEndPointType, DiscoveryNamingConfig namingConfig, TransactionEntryPointInfo key) {
        AgentBusinessTransaction bt = null;

        // Callers may pass null; the key is then built from the channel's component id, as in
        // getOrCreateTransaction.
        if (key == null) {
            key = new TransactionEntryPointInfo(serviceEndpointName, serviceEndPointType, this.channel.getComponentID());
        }
        synchronized (this.transactionsByKey) {
            ComponentDescriptor descriptor = this.resolvedIds.get(key);
            if (descriptor != null) {
                logger.info(strings[27] + descriptor + strings[3] + serviceEndpointName + " " + serviceEndPointType);
                // The discovery tracker is told about the key whenever an id is known, even when
                // the transaction already exists.
                TransactionMonitorService3.getTransactionMonitor().getDiscoveryTracker().markDiscovered(serviceEndpointName, serviceEndPointType, false);
                bt = this.transactionsByKey.get(key);
                if (bt == null) {
                    if (AgentDebugEventSender.hasTransactionEventListeners) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[5], serviceEndpointName, serviceEndPointType, false, descriptor.getId().longValue()));
                    }

                    MatchCriteria matchCriteria = new MatchCriteria();
                    matchCriteria.setNamingConfig(namingConfig);

                    bt = new AgentBusinessTransaction(TransactionMonitorService3.getComponentId(), serviceEndPointType, serviceEndpointName, matchCriteria, AgentKernel.getInstance()
                            .createMetricsForId(TransactionMonitorService3.getTransactionMonitor().getTransactionSettings().getScope(), TransactionMonitorService3.getComponentId()), TransactionMonitorService3.getTransactionMonitor().getTransactionSettings());

                    bt.setId(descriptor.getId().longValue());
                    bt.getMetrics().setBusinessTransactionId(descriptor.getId().longValue());

                    // Settings stored before the transaction existed are copied onto it. Without
                    // this step the new transaction would run without SLA, thresholds and stall
                    // settings until the next updateTransactionConfig.
                    BTConfiguration config = this.configurations.get(descriptor.getId());
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[26] + config);
                    }
                    if (config != null) {
                        bt.getMetrics().setSla(config.getSla());
                        bt.getMetrics().setRequestThresholds(config.getRequestThresholds());
                        bt.getMetrics().setStallConfig(config.getRequestThresholds().getStallConfig());
                        bt.setDataGathererIds(config.getDataGathererIds());
                        bt.setAsyncTransactionConfigIds(config.getAsyncTransactionConfigIds());
                    }

                    // putIfAbsent by id comes first: if another key already registered id 42, that
                    // transaction is adopted and the new object is dropped, so both keys end up
                    // sharing one transaction.
                    AgentBusinessTransaction mapEntry = this.transactionsById.putIfAbsent(descriptor.getId(), bt);
                    if (mapEntry != null) bt = mapEntry;

                    // The same adopt-if-present rule applies to the key, so a racing creator's
                    // object wins over this one.
                    mapEntry = this.transactionsByKey.putIfAbsent(key, bt);
                    if (mapEntry != null) bt = mapEntry;

                    this.allTransactions.add(bt);

                }
            }
            if (logger.isDebugEnabled()) logger.debug(strings[28] + bt + strings[3] + serviceEndpointName + " " + serviceEndPointType);
        }
        return bt;
    }

    @Override
    public AgentBusinessTransaction getTransactionByKeyAndId(long customTransactionId, List<ExitPointDescriptor> exitCalls) {
        TransactionIdKey key = new TransactionIdKey(customTransactionId, exitCalls);
        return this.transactionsByIdKey.get(key);
    }

    @Override
    public void removeTransaction(String serviceEndpointName, TransactionEntryPointType serviceEndPointType) {
        TransactionEntryPointInfo key = new TransactionEntryPointInfo(serviceEndpointName, serviceEndPointType, this.channel.getComponentID());
        AgentBusinessTransaction bt = this.transactionsByKey.get(key);
        synchronized (this.transactionsByKey) {
            if (bt != null) {
                logger.info(strings[24] + key + "");
                this.transactionsByKey.remove(key);
                this.transactionsById.remove(Long.valueOf(bt.getId()));

                this.allTransactions.remove(bt);
                bt.getMetrics().release();
            }
            // The resolved id is dropped even when no transaction existed, so createTransaction
            // will not rebuild one for this key.
            this.resolvedIds.remove(key);
        }
        // Clears all exclusions, not only this key's, so any excluded key can be created again
        // until the next reply reports exclusions anew.
        this.excludedKeys.clear();
    }

    @Override
    public AgentBusinessTransaction getOrCreateNamed(String internalName, DiscoveryNamingConfig config, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, TransactionMetricsTracker metrics, long componentId) {
        return createNamedTransaction(false, internalName, config, entryPointType, transactionType, metrics, componentId);
    }

    @Override
    public AgentBusinessTransaction getOrCreateNamedDeferred(String internalName, DiscoveryNamingConfig config, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, TransactionMetricsTracker metrics, long componentId) {
        return createNamedTransaction(true, internalName, config, entryPointType, transactionType, metrics, componentId);
    }

    /**
     * Shared path for both named variants. An empty name returns null and, with debug on, logs a
     * stack trace. An excluded or deleted key is answered by the metrics tracker's
     * resolveBusinessTransaction instead of being stored here.
     */
    private AgentBusinessTransaction createNamedTransaction(boolean discovered, String internalName, DiscoveryNamingConfig config, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, TransactionMetricsTracker metrics, long componentId) {
        if (StringUtils.isEmpty(internalName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + config + strings[1] + entryPointType, new Exception());
            }
            return null;
        }
        MatchCriteria matchCriteria = new MatchCriteria();
        matchCriteria.setNamingConfig(config);

        TransactionEntryPointInfo key = new TransactionEntryPointInfo(internalName, entryPointType, componentId);

        if (isExcluded(key)) {
            return metrics.resolveBusinessTransaction(internalName, transactionType, discovered);
        }

        return getOrCreateCandidate(discovered, key, matchCriteria, entryPointType, internalName, componentId);
    }

    /**
     * The discovered flag picks the map, so the same key can exist separately as a pending
     * candidate and as a deferred one.
     */
    private AgentBusinessTransaction getOrCreateCandidate(boolean discovered, TransactionEntryPointInfo key, MatchCriteria matchCriteria, TransactionEntryPointType entryPointType, String internalName, long componentId) {
        ActiveRequestMap candidateMap = discovered ? this.discoveredByName : this.candidateByName;
        AgentBusinessTransaction transaction = (AgentBusinessTransaction) candidateMap.get(key);
        if (transaction == null) {
            synchronized (candidateMap) {
                // Each new transaction gets metrics created for the monitor's configured scope and
                // this component id.
                transaction = new AgentBusinessTransaction(componentId, entryPointType, internalName, matchCriteria, AgentKernel.getInstance()
                        .createMetricsForId(TransactionMonitorService3.getTransactionMonitor().getTransactionSettings().getScope(), componentId), TransactionMonitorService3.getTransactionMonitor().getTransactionSettings());

                candidateMap.put(key, transaction);
                if (AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[5], internalName, entryPointType, false));
                }
            }
        }
        return transaction;
    }

    @Override
    public void promoteCandidate(TransactionEntryPointInfo key) {
        moveCandidate(key, true);
    }

    @Override
    public void discardCandidate(TransactionEntryPointInfo key) {
        moveCandidate(key, false);
    }

    /**
     * Removal happens under the discoveredByName lock and insertion under the candidateByName
     * lock, never both at once. A key not in discoveredByName changes nothing, and promoting puts
     * the transaction where the next doRefresh sends it.
     */
    private void moveCandidate(TransactionEntryPointInfo key, boolean promote) {
        AgentBusinessTransaction candidate = null;
        synchronized (this.discoveredByName) {
            candidate = this.discoveredByName.get(key);
            if (candidate != null) {
                this.discoveredByName.remove(key);
            }
        }
        if ((promote) && (candidate != null)) {
            synchronized (this.candidateByName) {
                this.candidateByName.put(key, candidate);
            }
        }
    }

    @Override
    public AgentBusinessTransaction getOrCreateCustom(String internalName, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, TransactionMetricsTracker metrics, long componentId) {
        if (StringUtils.isEmpty(internalName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[6], new Exception());
            }
            return null;
        }

        MatchCriteria matchCriteria = new MatchCriteria();
        matchCriteria.setMatchRule(new CustomMatchPointDefinition(internalName));

        TransactionEntryPointInfo key = new TransactionEntryPointInfo(internalName, entryPointType, componentId);
        if (isExcluded(key)) {
            return metrics.resolveBusinessTransaction(internalName, transactionType, false);
        }

        AgentBusinessTransaction transaction = this.candidateByName.get(key);
        if (transaction == null) {
            synchronized (this.candidateByName) {
                // Second lookup inside the lock: when two threads miss at the same time, the later
                // one finds the first one's transaction instead of replacing it.
                transaction = this.candidateByName.get(key);
                if (transaction == null) {
                    transaction = new AgentBusinessTransaction(componentId, entryPointType, internalName, matchCriteria, AgentKernel.getInstance()
                            .createMetricsForId(TransactionMonitorService3.getTransactionMonitor().getTransactionSettings().getScope(), componentId), TransactionMonitorService3.getTransactionMonitor().getTransactionSettings());

                    this.candidateByName.put(key, transaction);
                    if (AgentDebugEventSender.hasTransactionEventListeners) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[5], internalName, entryPointType, false));
                    }
                }
            }
        }
        return transaction;
    }

    // Keys the controller reported as excluded or deleted are not registered again.
    protected boolean isExcluded(TransactionEntryPointInfo key) {
        // A name equal to strings[59] bypasses the exclusion check entirely. Other keys are
        // refused when they appear in either excludedKeys or deletedKeys.
        if (!key.getName().equals(strings[59])) {
            boolean excluded = this.excludedKeys.containsKey(key);
            if ((excluded) || (this.deletedKeys.containsKey(key))) {
                if (logger.isDebugEnabled()) {
                    if (excluded) {
                        logger.debug(strings[62] + key.getName() + "" + key.getEntryPointType() + strings[60]);
                        if (AgentFlags.state == 0) {
                            return true;
                        }
                    }
                    logger.debug(strings[61] + key.getName() + "" + key.getEntryPointType() + strings[60]);
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public AgentBusinessTransaction getOrCreateBounded(String name, TransactionEntryPointType entryPointType, long componentId, List<ExitPointDescriptor> exitCalls) {
        if (StringUtils.isEmpty(name)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[6], new Exception());
            }
            return null;
        }
        MatchCriteria matchCriteria = new MatchCriteria();
        matchCriteria.setMatchRule(new CustomMatchPointDefinition(name));

        TransactionEntryPointInfo key = new TransactionEntryPointInfo(name, entryPointType, componentId, exitCalls);

        AgentBusinessTransaction transaction = this.boundedByKey.get(key);
        if (transaction == null) {
            synchronized (this.boundedByKey) {
                transaction = this.boundedByKey.get(key);
                if (transaction == null) {
                    transaction = new AgentBusinessTransaction(componentId, entryPointType, name, matchCriteria, AgentKernel.getInstance()
                            .createMetricsForId(TransactionMonitorService3.getTransactionMonitor().getTransactionSettings().getScope(), componentId), TransactionMonitorService3.getTransactionMonitor().getTransactionSettings());

                    try {
                        // With 500 entries present, the 501st distinct key makes put throw. A
                        // RuntimeException caused by BoundExceededException yields the metrics
                        // tracker's transaction flagged as overflow; it is not stored, so each
                        // later call for that key takes this path again. Any other
                        // RuntimeException is rethrown.
                        this.boundedByKey.put(key, transaction);
                    } catch (RuntimeException e) {
                        if (((Object) e.getCause() instanceof BoundExceededException)) {
                            transaction = this.agentContext.getMetricsTracker().resolveBusinessTransaction(name, null, false);
                            transaction.setOverflow(true);
                            return transaction;
                        }
                        throw e;
                    }
                    if (AgentDebugEventSender.hasTransactionEventListeners) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[0], name, entryPointType, false));
                    }
                }
            }
        }
        return transaction;
    }

    @Override
    public AgentBusinessTransaction getOrCreateBoundedNamed(String name, DiscoveryNamingConfig namingConfig, TransactionEntryPointType entryPointType, long componentId, List<ExitPointDescriptor> exitCalls) {
        if (StringUtils.isEmpty(name)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + namingConfig + strings[1] + entryPointType, new Exception());
            }
            return null;
        }
        MatchCriteria matchCriteria = new MatchCriteria();
        matchCriteria.setNamingConfig(namingConfig);

        TransactionEntryPointInfo key = new TransactionEntryPointInfo(name, entryPointType, componentId, exitCalls);

        AgentBusinessTransaction transaction = this.boundedByKey.get(key);
        if (transaction == null) {
            synchronized (this.boundedByKey) {
                transaction = this.boundedByKey.get(key);
                if (transaction == null) {
                    transaction = new AgentBusinessTransaction(componentId, entryPointType, name, matchCriteria, AgentKernel.getInstance()
                            .createMetricsForId(TransactionMonitorService3.getTransactionMonitor().getTransactionSettings().getScope(), componentId), TransactionMonitorService3.getTransactionMonitor().getTransactionSettings());

                    try {
                        this.boundedByKey.put(key, transaction);
                    } catch (RuntimeException e) {
                        if (((Object) e.getCause() instanceof BoundExceededException)) {
                            transaction = this.agentContext.getMetricsTracker().resolveBusinessTransaction(name, null, false);
                            transaction.setOverflow(true);
                            return transaction;
                        }
                        throw e;
                    }
                    if (AgentDebugEventSender.hasTransactionEventListeners) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[0], name, entryPointType, false));
                    }
                }
            }
        }
        return transaction;
    }

    /**
     * Returns null when the key is already taken, otherwise tx itself after storing it. The lock
     * on transactionsByIdKey makes the check and the put one step for concurrent callers.
     */
    private AgentBusinessTransaction registerByKey(AgentBusinessTransaction tx, TransactionIdKey key) {
        synchronized (this.transactionsByIdKey) {
            if (this.transactionsByIdKey.get(key) != null) {
                return null;
            }

            this.transactionsByIdKey.put(key, tx);
            if (AgentDebugEventSender.hasTransactionEventListeners) {
                AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[0], tx.getName(), tx.getEntryPointType(), false, tx.getId()));
            }

            // The transaction is stored before applyConfiguration runs, because applyConfiguration
            // finds targets by scanning transactionsByIdKey.
            this.allTransactions.add(tx);

            long btId = tx.getId();
            BTConfiguration config = this.configurations.get(btId);
            if (config != null) {
                applyConfiguration(btId, config);
                if (AgentFlags.state == 0) {
                    return tx;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[42] + btId);
            }
            return tx;
        }
    }

    @Override
    public AgentBusinessTransaction getOrCreateByKey(long componentId, List<ExitPointDescriptor> exitCalls) {
        TransactionIdKey key = new TransactionIdKey(componentId, exitCalls);

        AgentBusinessTransaction idKeyTxn = this.transactionsByIdKey.get(key);
        if (idKeyTxn == null) {
            idKeyTxn = new AgentBusinessTransaction(componentId, AgentKernel.getInstance()
                    .createMetricsForId(TransactionMonitorService3.getTransactionMonitor().getTransactionSettings().getScope(), componentId), TransactionMonitorService3.getTransactionMonitor().getTransactionSettings());
        }
        AgentBusinessTransaction registeredTxn = registerByKey(idKeyTxn, key);
        if (registeredTxn != null) {
            registeredTxn.setExitCalls(exitCalls);

            registeredTxn.getMetrics().setExitCalls(exitCalls);

            TransactionMonitorService3.getTransactionMonitor().getDiscoveryTracker().onTransactionCreated(registeredTxn);
        } else {
            registeredTxn = this.transactionsByIdKey.get(key);
        }
        return registeredTxn;
    }

    /** The business transaction of this name and entry-point type for the component (this node's when null), or null. */
    public AgentBusinessTransaction findEntryPoint(String name, TransactionEntryPointType entryPointType, Long componentId) {
        TransactionEntryPointInfo key = new TransactionEntryPointInfo(name, entryPointType,
                componentId != null ? componentId.longValue() : TransactionMonitorService3.getComponentId());
        AgentBusinessTransaction transaction = this.transactionsByKey.get(key);
        if (transaction == null) {
            transaction = this.discoveredByName.get(key);
        }
        if (transaction == null) {
            transaction = this.candidateByName.get(key);
        }
        return transaction;
    }

    /** The business transaction of this name and entry-point type, whichever component it was registered for, or null. */
    public AgentBusinessTransaction findEntryPointIgnoringQualifier(String name, TransactionEntryPointType entryPointType) {
        // Linear scan of registered transactions that returns the first match; the name must not
        // be null, and the entry-point type is compared by identity.
        for (AgentBusinessTransaction transaction : getAllTransactions()) {
            if (name.equals(transaction.getName()) && entryPointType == transaction.getEntryPointType()) {
                return transaction;
            }
        }
        return null;
    }

    @Override
    public AgentBusinessTransaction getById(long componentId) {
        return this.lazyById.get(Long.valueOf(componentId));
    }

    @Override
    public AgentBusinessTransaction getOrCreateById(long componentId) {
        if (!this.lazyById.containsKey(Long.valueOf(componentId))) {
            synchronized (this.lazyById) {
                if (!this.lazyById.containsKey(Long.valueOf(componentId))) {
                    AgentBusinessTransaction tx = new AgentBusinessTransaction(componentId, AgentKernel.getInstance()
                            .createMetricsForId(TransactionMonitorService3.getTransactionMonitor().getTransactionSettings().getScope(), componentId), TransactionMonitorService3.getTransactionMonitor().getTransactionSettings());

                    BTConfiguration config = this.configurations.get(Long.valueOf(componentId));
                    if (config != null) {
                        tx.getMetrics().setSla(config.getSla());
                        tx.getMetrics().setRequestThresholds(config.getRequestThresholds());
                        tx.getMetrics().setStallConfig(config.getRequestThresholds().getStallConfig());
                    }

                    tx.getMetrics().activate();

                    this.lazyById.put(Long.valueOf(componentId), tx);
                    return tx;
                }
            }
        }
        return getById(componentId);
    }

    /** Where the agent-level settings of the config poll go (config.TransactionMonitorConfigUpdater): the channel. */
    public IConfigurationChannel getNodeConfigHolder() {
        return this.channel;
    }

    /** The nodes of the tier the controller lists as registered, as the last config poll sent them. */
    public void updateRegisteredNodes(Collection<?> nodes) {
        // Copies the given collection, so later changes by the caller do not reach the stored
        // list.
        this.registeredNodes = new ArrayList<Object>(nodes);
    }

    /** A new detection configuration is applied: transactions the controller excluded may be detected again. */
    public void clearExcluded() {
        this.excludedKeys.clear();
    }

    @Override
    public void markFetched(long componentId) {
        if (this.fetchedIds.containsKey(Long.valueOf(componentId))) return;
        this.fetchedIds.putIfAbsent(Long.valueOf(componentId), new Flag(Boolean.FALSE));
    }

    @Override
    public ExitCallRegistry getExitCallRegistry() {
        return this.exitCallRegistry;
    }

    @Override
    public NodeResolutionManager getNodeResolutionManager() {
        return this.nodeResolutionManager;
    }

    @Override
    public void updateTransactionConfig(Long businessTransactionId, SLA sla, BTRequestThresholds requestThresholds, StallConfiguration stallConfig, long[] dataGathererIds) {
        BTConfiguration config = this.configurations.get(businessTransactionId);
        if (config == null) {
            config = new BTConfiguration();
            this.configurations.put(businessTransactionId, config);
        }
        config.setSla(sla);
        requestThresholds.setStallConfig(stallConfig);
        config.setRequestThresholds(requestThresholds);
        config.setAsyncTransactionConfigIds(dataGathererIds);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[43] + businessTransactionId);
        }
        applyConfiguration(businessTransactionId.longValue(), config);
    }

    @Override
    public void setDataGathererIds(Long businessTransactionId, long[] dataGathererIds) {
        BTConfiguration config = this.configurations.get(businessTransactionId);
        if (config == null) {
            config = new BTConfiguration();
            this.configurations.put(businessTransactionId, config);
        }
        config.setDataGathererIds(dataGathererIds);
    }

    @Override
    public void setAsyncTransactionConfigIds(Long businessTransactionId, long[] asyncTransactionConfigIds) {
        BTConfiguration config = this.configurations.get(businessTransactionId);
        if (config == null) {
            config = new BTConfiguration();
            this.configurations.put(businessTransactionId, config);
        }
        config.setAsyncTransactionConfigIds(asyncTransactionConfigIds);
    }

    @Override
    public void refresh() {
        try {
            doRefresh();
        } catch (Throwable t) {
            logger.warn(strings[25], t);
        }
    }

    /**
     * Synchronized so a poll started by a newly scheduled task cannot interleave with one still
     * running. It stops early when the channel is not initialized or auto-discovery is off.
     */
    private synchronized void doRefresh() {
        int state = AgentFlags.state;
        if (!this.channel.isInitializedAndAgentEnabled()) {
            logger.debug(strings[40]);
            return;
        }
        if (!this.enabled) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[37]);
            }
            return;
        }

        // Snapshots pending candidates and bounded transactions as controller DTOs. Deferred ones
        // in discoveredByName are not included.
        List candidates = new ArrayList();
        JavaSpecificIterator iter = this.candidateByName.valuesIterator();
        while (iter.hasNext()) {
            candidates.add(((AgentBusinessTransaction) iter.next()).toBusinessTransaction());
            if (state != 0) {
                break;
            }
        }

        JavaSpecificIterator iter2 = this.boundedByKey.valuesIterator();
        while (iter2.hasNext()) {
            candidates.add(((AgentBusinessTransaction) iter2.next()).toBusinessTransaction());
            if (state != 0) {
                break;
            }
        }

        long[] idsToFetch = getUnfetchedIds();
        // With no candidates, no pending exit calls and no ids to fetch, the poll sends nothing.
        if ((candidates.size() == 0) && (!this.exitCallRegistry.hasPendingCalls()) && (this.exitCallRegistry.getPendingCalls().size() == 0) && (idsToFetch.length == 0)) {
            if (logger.isTraceEnabled()) {
                logger.trace(strings[38]);
            }
            return;
        }
        try {
            CollectionResult result = this.fetcher.fetchConfig(candidates, idsToFetch);
            // A null reply ends the poll before the ids are marked, so they are requested again on
            // the next run.
            if (result == null) return;
            for (long idToFetch : idsToFetch) {
                this.fetchedIds.put(idToFetch, new Flag(Boolean.TRUE));
                if (state != 0) {
                    break;
                }
            }

            // Exclusion, deletion and discovery handling needs candidates to have been sent;
            // otherwise only node resolution runs on the reply.
            if (!candidates.isEmpty()) {
                Collection excluded = result.getExcluded();
                if ((excluded != null) && (excluded.size() > 0)) {
                    markExcluded(excluded);
                    if (state != 0) {
                        this.excludedKeys.clear();
                    }
                } else {
                    this.excludedKeys.clear();
                }

                Collection deleted = result.getDeleted();
                if ((deleted != null) && (deleted.size() > 0)) {
                    markDeleted(deleted);
                }
                Collection fetched = result.getDiscovered();
                if ((fetched != null) && (fetched.size() > 0)) {
                    // The reply map keeps only entries with an id above zero, while the sent map
                    // keeps every candidate, so reconcileCandidates can tell unsent keys from
                    // unanswered ones.
                    Map fetchedMap = buildTransactionMap(fetched, false);
                    Map sentMap = buildTransactionMap(candidates, true);

                    List txsToReport = reconcileCandidates(fetchedMap, sentMap);

                    this.reporter.report(txsToReport);
                    if (this.refreshSlowMode) {
                        // The flag is cleared before the call, because setDiscoveryInterval
                        // reschedules only when refreshSlowMode is false.
                        this.refreshSlowMode = false;
                        this.emptyRefreshCount = 0;
                        setDiscoveryInterval(this.shortIntervalSeconds);
                    }
                } else {
                    // Example: on the 3rd empty reply that also carried exclusions the poll stays
                    // fast; an empty reply without exclusions, or the 10th empty one, switches to
                    // the long interval.
                    this.emptyRefreshCount += 1;

                    boolean newExcluded = (result.getExcluded() != null) && (result.getExcluded().size() > 0);
                    boolean stayInDefaultMode = (this.emptyRefreshCount < 10) && (newExcluded);
                    if (stayInDefaultMode) {
                        logger.info(strings[39]);
                    }
                    // Nothing new was discovered: poll with the slow interval.
                    if (!stayInDefaultMode || state != 0) {
                        // Reschedules only on entering slow mode, so later empty replies keep the
                        // same task.
                        if (!this.refreshSlowMode) {
                            this.refreshTask.cancel(false);
                            logger.info(strings[36] + this.longIntervalSeconds + strings[34]);
                            this.refreshTask = AgentConfiguration.getScheduler().schedule(new ConfigReloadTask(this, logger), this.longIntervalSeconds, this.longIntervalSeconds, AgentTimeUnit.SECONDS);

                            this.refreshSlowMode = true;
                        }
                    }
                }
            }
            // Node resolution runs on every reply, whether or not candidates were sent.
            this.nodeResolutionManager.processChanges(result);
        } catch (Exception ex) {
            logger.warn(strings[41], ex);
        }
    }

    /**
     * Each deleted key is remembered and removed from the pending candidate and bounded maps.
     * Already registered transactions stay in their maps.
     */
    private void markDeleted(Collection<BusinessTransaction> deleted) {
        int state = AgentFlags.state;
        for (BusinessTransaction deletedTx : deleted) {
            logger.info(strings[23] + deletedTx.getInternalName() + " " + deletedTx.getEntryPointType());

            TransactionEntryPointInfo deletedKey = new TransactionEntryPointInfo(deletedTx.getInternalName(), deletedTx.getEntryPointType(), deletedTx.getComponentId());
            this.deletedKeys.put(deletedKey, "");

            this.candidateByName.remove(deletedKey);
            this.boundedByKey.remove(deletedKey);

            if (state != 0) {
                break;
            }
        }
    }

    @Override
    public Collection<TransactionEntryPointInfo> getDeletedKeys() {
        return this.deletedKeys.keySet();
    }

    /**
     * Replaces the whole exclusion set with this reply's list instead of adding to it.
     */
    protected void markExcluded(Collection<BusinessTransaction> excluded) {
        int state = AgentFlags.state;
        this.excludedKeys.clear();

        for (BusinessTransaction excludedTx : excluded) {
            logger.info(strings[29] + excludedTx.getInternalName() + " " + excludedTx.getEntryPointType());

            this.excludedKeys.put(new TransactionEntryPointInfo(excludedTx.getInternalName(), excludedTx.getEntryPointType(), excludedTx.getComponentId()), "");
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * Gathers ids whose flag is still false. The list is created only on the first hit, and no
     * hits give an empty array.
     */
    private long[] getUnfetchedIds() {
        int state = AgentFlags.state;
        List unfetched = null;
        JavaSpecificIterator it = this.fetchedIds.keyIterator();
        while (it.hasNext()) {
            Long id = (Long) it.next();
            if (!(this.fetchedIds.get(id)).get()) {
                if (unfetched == null) unfetched = new ArrayList();
                unfetched.add(id);
            }
            if (state != 0) {
                break;
            }
        }
        if (unfetched != null) {
            return CollectionUtils2.toLongArray((Collection) unfetched);
        }
        return new long[0];
    }

    @Override
    public void updateResolvedIds(Collection<BusinessTransaction> resolved) {
        int state = AgentFlags.state;
        Map updateMap = new HashMap();
        for (BusinessTransaction btx : resolved) {
            if (btx.getComponentId() == this.channel
                    .getComponentID()) {
                TransactionEntryPointInfo key = new TransactionEntryPointInfo(btx.getInternalName(), btx.getEntryPointType(), btx.getComponentId());
                if (btx.getId() > 0L) {
                    updateMap.put(key, new ComponentDescriptor(btx.getId()));
                    if (state == 0) {
                        continue;
                    }
                }
                logger.warn(strings[31] + btx.getInternalName() + strings[32] + btx.getId() + "");
            }
            if (state != 0) {
                break;
            }
        }

        BoundedCacheMap newMap = createResolvedCache(this.agentContext);
        newMap.putAll(updateMap);
        this.resolvedIds = newMap;
        if (logger.isDebugEnabled()) logger.debug(strings[30] + this.resolvedIds);
    }

    /**
     * Moves answered candidates into the registered maps and returns their names for the reporter.
     * A candidate missing from the reply stays pending and is logged at debug level if it was
     * added after the snapshot, or at info level if it was sent.
     */
    private List<String> reconcileCandidates(Map<TransactionEntryPointInfo, AgentBusinessTransaction> fetchedMap, Map<TransactionEntryPointInfo, AgentBusinessTransaction> sentMap) {
        int state = AgentFlags.state;
        List txsToReport = new ArrayList();

        JavaSpecificIterator iterator = this.candidateByName.keyIterator();
        while (iterator.hasNext()) {
            TransactionEntryPointInfo key = (TransactionEntryPointInfo) iterator.next();
            AgentBusinessTransaction fetched = fetchedMap.get(key);
            if (fetched == null) {
                if (AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[9], key.getName(), key.getEntryPointType(), false));
                }
                if (sentMap.get(key) == null) {
                    logger.debug(strings[15] + key + strings[8]);
                    if (state == 0) {
                        continue;
                    }
                }
                logger.info(strings[15] + key + strings[14]);
                if (state == 0) {
                    continue;
                }
            }
            if (AgentDebugEventSender.hasTransactionEventListeners) {
                AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[18], fetched.getName(), fetched.getEntryPointType(), false, fetched.getId()));
            }

            AgentBusinessTransaction newTx = this.candidateByName.get(key);

            long id = fetched.getId();
            newTx.setId(id);

            logger.info(strings[17] + newTx.getName() + strings[16] + id + "");

            txsToReport.add(newTx.getName());
            this.candidateByName.remove(key);

            // If the id already has a transaction, this key is mapped to it and newTx, which is
            // already removed from candidates, is dropped without being registered by id.
            AgentBusinessTransaction txWithId = this.transactionsById.get(Long.valueOf(id));
            if (txWithId != null) {
                this.transactionsByKey.put(key, txWithId);
                logger.info(key + strings[11] + txWithId);
                if (state == 0) {
                    continue;
                }
            }
            this.transactionsByKey.put(key, newTx);
            this.transactionsById.put(Long.valueOf(id), newTx);

            this.allTransactions.add(newTx);

            newTx.getMetrics().setBusinessTransactionId(id);

            // Stored settings for the id are copied now; later changes come only through
            // applyConfiguration, which scans transactionsByIdKey and lazyById.
            BTConfiguration config = this.configurations.get(Long.valueOf(id));
            if (config != null) {
                newTx.getMetrics().setSla(config.getSla());
                newTx.getMetrics().setRequestThresholds(config.getRequestThresholds());
                newTx.getMetrics().setStallConfig(config.getRequestThresholds().getStallConfig());
                newTx.setDataGathererIds(config.getDataGathererIds());
                newTx.setAsyncTransactionConfigIds(config.getAsyncTransactionConfigIds());
            }
            if (state != 0) {
                break;
            }
        }

        // Bounded transactions that received an id leave boundedByKey and are registered by id and
        // their exit-call steps. An unanswered one stays for the next poll, and one whose id key
        // already exists is dropped.
        JavaSpecificIterator iterator2 = this.boundedByKey.keyIterator();
        while (iterator2.hasNext()) {
            TransactionEntryPointInfo key = (TransactionEntryPointInfo) iterator2.next();
            AgentBusinessTransaction fetched = fetchedMap.get(key);
            if (fetched == null) {
                if (AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[9], key.getName(), key.getEntryPointType(), false));
                }

                logger.info(strings[22] + key + strings[13]);
                if (state == 0) {
                    continue;
                }
            }
            if (AgentDebugEventSender.hasTransactionEventListeners) {
                AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[18], fetched.getName(), fetched.getEntryPointType(), false, fetched.getId()));
            }

            AgentBusinessTransaction newTx = this.boundedByKey.get(key);

            long id = fetched.getId();
            newTx.setId(id);
            this.boundedByKey.remove(key);

            TransactionIdKey idKey = new TransactionIdKey(id, key.getSteps());

            AgentBusinessTransaction keyTx = this.transactionsByIdKey.get(idKey);
            if (keyTx == null) {
                // registerByKey returns newTx itself when it registers, so the metrics id is set
                // on the newly stored transaction.
                AgentBusinessTransaction existing = registerByKey(newTx, idKey);
                if (existing != null) {
                    logger.info(strings[10] + newTx.getName() + strings[20]);
                    existing.getMetrics().setBusinessTransactionId(newTx.getId());
                    if (state == 0) {
                        continue;
                    }
                }
                logger.info(strings[21] + newTx.getName() + strings[19]);
                if (state == 0) {
                    continue;
                }
            }
            logger.info(strings[21] + newTx.getName() + strings[12]);

            if (state != 0) {
                break;
            }
        }

        return txsToReport;
    }

    /**
     * checkXml true is used for the sent candidates, which have no id yet, so they are all kept.
     * For the reply it is false, and an entry with id 0 is logged as an error and skipped, leaving
     * its candidate pending.
     */
    private Map<TransactionEntryPointInfo, AgentBusinessTransaction> buildTransactionMap(Collection<BusinessTransaction> fetched, boolean checkXml) {
        int state = AgentFlags.state;
        Map txMap = CollectionUtils2.newMap();
        for (BusinessTransaction btx : fetched) {
            if ((checkXml) || (btx.getId() > 0L)) {
                TransactionEntryPointInfo key = new TransactionEntryPointInfo(btx.getInternalName(), btx.getEntryPointType(), btx.getComponentId());
                // Each entry gets metrics created for its own id in the configured scope.
                AgentBusinessTransaction btx2 = AgentBusinessTransaction.fromBusinessTransaction(btx, AgentKernel.getInstance().createMetricsForId(TransactionMonitorService3.getTransactionMonitor().getTransactionSettings().getScope(), btx.getId()));

                txMap.put(key, btx2);
                if (state == 0) {
                    continue;
                }
            }
            logger.error(strings[35] + btx.getId() + " " + btx.getInternalName() + " " + btx.getEntryPointType());
            if (state != 0) {
                break;
            }
        }

        return txMap;
    }

    /** An entry point whose discoverer listens for its transactions. */
    public void addEntryPointListener(TransactionEntryPointInfo entryPoint) {
        // Only key presence matters; the value is a placeholder.
        entryPointListeners.put(entryPoint, "");
    }

    public void removeEntryPointListener(TransactionEntryPointInfo entryPoint) {
        entryPointListeners.remove(entryPoint);
    }

    /** The business transactions discovered and not yet promoted or discarded. */
    public int getDiscoveredCount() {
        return this.discoveredByName.size();
    }

    @Override
    public int getCandidateCount() {
        return this.candidateByName.size();
    }

    @Override
    public int getLazyCount() {
        return this.transactionsById.size();
    }

    @Override
    public AgentBusinessTransaction getByIdBoxed(Long id) {
        return this.transactionsById.get(id);
    }

    @Override
    public void applyConfiguration(long businessTransactionId, BTConfiguration config) {
        int state = AgentFlags.state;
        JavaSpecificIterator it = this.transactionsByIdKey.valuesIterator();
        while (it.hasNext()) {
            AgentBusinessTransaction btx = (AgentBusinessTransaction) it.next();
            if (btx.getId() == businessTransactionId) {
                btx.getMetrics().setSla(config.getSla());
                btx.getMetrics().setRequestThresholds(config.getRequestThresholds());
                btx.getMetrics().setStallConfig(config.getRequestThresholds().getStallConfig());
                btx.setDataGathererIds(config.getDataGathererIds());
                btx.setAsyncTransactionConfigIds(config.getAsyncTransactionConfigIds());
            }
            if (state != 0) {
                break;
            }
        }

        it = this.lazyById.valuesIterator();
        while (it.hasNext()) {
            AgentBusinessTransaction btx = (AgentBusinessTransaction) it.next();
            if (btx.getId() == businessTransactionId) {
                btx.getMetrics().setSla(config.getSla());
                btx.getMetrics().setRequestThresholds(config.getRequestThresholds());
                btx.getMetrics().setStallConfig(config.getRequestThresholds().getStallConfig());
                btx.setDataGathererIds(config.getDataGathererIds());
            }
            if (state != 0) {
                break;
            }
        }
    }

    @Override
    public Collection<Long> getIds() {
        return this.transactionsById.keySet();
    }

    @Override
    public void setAutoDiscovery(boolean enabled) {
        this.enabled = enabled;
    }

    protected int getMaxCount() {
        // Read from the monitor on each call, so the creation check in getOrCreateTransaction
        // follows limit changes.
        return this.agentContext.getMaxTransactions();
    }

    /**
     * Resizes only boundedByKey; the other maps follow Counter updates through update.
     */
    protected void setLimit(int maxTransactions) {
        ((BoundedCacheMap) (Object) this.boundedByKey).setMaxSize(maxTransactions);
    }

    /**
     * Other observable values are ignored. A Counter's value, for example 300, becomes the new
     * bound of the candidate, by-key and by-id maps, while the other maps keep their fixed sizes.
     */
    public void update(Observable observable, Object obj) {
        if ((obj instanceof Counter)) {
            int value = ((Counter) obj).get();
            logger.info(strings[7] + Integer.toString(value));
            if (this.candidateByName != null) {
                ((BoundedCollection) this.candidateByName).setMaxSize(value);
            }
            if (this.transactionsByKey != null) {
                ((BoundedCollection) this.transactionsByKey).setMaxSize(value);
            }
            if (this.transactionsById != null)
                ((BoundedCollection) this.transactionsById).setMaxSize(value);
        }
    }

private static final String[] strings;
/**
 * Strings of exactly one character get an extra XOR with '?' before decoding; longer ones pass
 * through unchanged.
 */
private static char[] toCharArray(String string) {
    char[] chars = string.toCharArray();
    if (chars.length == 1) {
        chars[0] ^= '?';
    }
    return chars;
}
/**
 * XORs each character with one of five constants chosen by position modulo 5 (index 6 uses the
 * second constant) and overwrites the passed array in place. The result is interned, so equal
 * entries share one instance.
 */
private static String decodeString(char[] chars) {
    char[] key;
    int length = (key = chars).length;
    for (int index = 0; index < length; index++) {
        char c = key[index];
        switch (index % 5) {
            case 0:
                c = (char) (c ^ 0x61);
                break;
            case 1:
                c = (char) (c ^ 0x75);
                break;
            case 2:
                c = (char) (c ^ 0x73);
                break;
            case 3:
                c = (char) (c ^ 0x3C);
                break;
            default:
                c = (char) (c ^ 0x3F);
        }
        key[index] = c;
    }
    return new String(chars).intern();
}
// Encoded message table, decoded when the class is initialized.
static {
    // Each entry's position is the index used by strings[n] throughout the class; for example,
    // strings[46] is the first label passed to every bounded map.
    strings = new String[] {
/* 0 */decodeString(toCharArray("")),
/* 1 */decodeString(toCharArray("")),
/* 2 */decodeString(toCharArray("")),
/* 3 */decodeString(toCharArray("")),
/* 4 */decodeString(toCharArray("")),
/* 5 */decodeString(toCharArray("")),
/* 6 */decodeString(toCharArray("")),
/* 7 */decodeString(toCharArray("")),
/* 8 */decodeString(toCharArray("")),
/* 9 */decodeString(toCharArray("")),
/* 10 */decodeString(toCharArray("")),
/* 11 */decodeString(toCharArray("")),
/* 12 */decodeString(toCharArray("")),
/* 13 */decodeString(toCharArray("")),
/* 14 */decodeString(toCharArray("")),
/* 15 */decodeString(toCharArray("")),
/* 16 */decodeString(toCharArray("")),
/* 17 */decodeString(toCharArray("")),
/* 18 */decodeString(toCharArray("")),
/* 19 */decodeString(toCharArray("")),
/* 20 */decodeString(toCharArray("")),
/* 21 */decodeString(toCharArray("")),
/* 22 */decodeString(toCharArray("")),
/* 23 */decodeString(toCharArray("")),
/* 24 */decodeString(toCharArray("")),
/* 25 */decodeString(toCharArray("")),
/* 26 */decodeString(toCharArray("")),
/* 27 */decodeString(toCharArray("")),
/* 28 */decodeString(toCharArray("")),
/* 29 */decodeString(toCharArray("")),
/* 30 */decodeString(toCharArray("")),
/* 31 */decodeString(toCharArray("")),
/* 32 */decodeString(toCharArray("")),
/* 33 */decodeString(toCharArray("")),
/* 34 */decodeString(toCharArray("")),
/* 35 */decodeString(toCharArray("")),
/* 36 */decodeString(toCharArray("")),
/* 37 */decodeString(toCharArray("")),
/* 38 */decodeString(toCharArray("")),
/* 39 */decodeString(toCharArray("")),
/* 40 */decodeString(toCharArray("")),
/* 41 */decodeString(toCharArray("")),
/* 42 */decodeString(toCharArray("")),
/* 43 */decodeString(toCharArray("")),
/* 44 */decodeString(toCharArray("")),
/* 45 */decodeString(toCharArray("")),
/* 46 */decodeString(toCharArray("")),
/* 47 */decodeString(toCharArray("")),
/* 48 */decodeString(toCharArray("")),
/* 49 */decodeString(toCharArray("")),
/* 50 */decodeString(toCharArray("")),
/* 51 */decodeString(toCharArray("")),
/* 52 */decodeString(toCharArray("")),
/* 53 */decodeString(toCharArray("")),
/* 54 */decodeString(toCharArray("")),
/* 55 */decodeString(toCharArray("")),
/* 56 */decodeString(toCharArray("")),
/* 57 */decodeString(toCharArray("")),
/* 58 */decodeString(toCharArray("")),
/* 59 */decodeString(toCharArray("")),
/* 60 */decodeString(toCharArray("")),
/* 61 */decodeString(toCharArray("")),
/* 62 */decodeString(toCharArray(""))
    };
}
}
