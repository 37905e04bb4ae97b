/*
 * Manages async transaction configurations, resolves which of them apply to a business
 * transaction, and keeps per-exit-key ExitCallProperties that a scheduled task evicts once idle.
 * initialize must run first: it creates configStore, which getConfig, updateConfigs and shutdown
 * all use. getConfigs resolves the transaction through findEntry and maps its stored config ids to
 * configurations. getOrCreateEntry schedules run() when it first creates an entry. Each run drops
 * idle entries and reschedules itself if the long timer value has changed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains and manages configs for async transactions.
 */
public class TransactionConfigManager implements Task {

    private static final Logger logger = Logger.getLogger(
            "c560d6693df0b21a,2,1373991142");

    private AsyncTransactionConfigManager configStore;

    private volatile InstrumentationContext transactionContext;

    /**
     * Holds transactions that were found only by scanning the registry. It is bounded at 2500
     * entries under the WARN_IF_BOUND_EXCEEDED policy.
     */
    private BoundedCacheMap<Long, BusinessTransaction2> entriesById;

    /**
     * Holds exit-call entries keyed by exit key, bounded at 500 under SILENT_FAIL_BOUND_EXCEEDED.
     * run() removes idle entries from it.
     */
    private final BoundedCacheMap<String, ExitCallProperties> entriesByKey;

    /**
     * Volatile so that the unsynchronized first check in ensureStarted sees the value written
     * inside the lock.
     */
    private volatile boolean initialized;
    private volatile EnvironmentInfo timerService;

    /**
     * Holds the long timer value the task was scheduled with. run compares it with the current
     * value to detect a changed interval.
     */
    private final SimpleLongCounter timeSource;

    private volatile ScheduledTask scheduledTask;
    private IConfigurationChannel configChannel;

    public TransactionConfigManager(IConfigurationChannel configChannel) {
        entriesById = new BoundedCacheMap<Long, BusinessTransaction2>(
                2500,
                BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                "6b911622146e1b7a,1,1373991142",
                "a64860dd50cb12b2,1,1373991142");
        entriesByKey = new BoundedCacheMap<String, ExitCallProperties>(
                500,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                "6b911622146e1b7a,1,1373991142",
                "de2bf14673be3335,1,1373991142");
        timeSource = new SimpleLongCounter();
        this.configChannel = configChannel;
    }

    /**
     * Creates the config store and applies the current async transaction configurations.
     * 
     * @param config configuration data
     */
    public void initialize(ConfigData config, IConfigManager manager, InstrumentationContext context) {
        configStore = new AsyncTransactionConfigManager();
        // The context is kept so that updateConfigs and shutdown can pass it to configure.
        transactionContext = context;
        AsyncTransactionConfigs configs = TransactionMonitorService3.getTransactionMonitor().getAsyncTransactionConfigs();
        if (configs != null) {
            updateConfigs(configs);
        }
    }

    /**
     * Clears the configured async transaction configurations.
     */
    public void shutdown() {
        if (transactionContext != null) {
            configStore.configure(null, transactionContext);
            // Nulling the context makes a repeated shutdown do nothing.
            transactionContext = null;
        }
    }

    /**
     * @param configId configuration id
     * @return asynchronous transaction configuration for the specified id
     */
    public AsyncTransactionConfig getConfig(long configId) {
        return configStore.getConfig(configId);
    }

    public Set<AsyncTransactionConfig> getConfigs(long transactionId) {
        Set<AsyncTransactionConfig> result = null;
        BusinessTransaction2 entry = findEntry(transactionId);

        if (entry != null) {
            long[] ids = entry.getAsyncTransactionConfigIds();
            if (ids != null && ids.length > 0) {
                result = new HashSet<AsyncTransactionConfig>(ids.length);
                for (long id : ids) {
                    AsyncTransactionConfig config = getConfig(id);
                    if (config != null) {
                        result.add(config);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lookup order is the registry by id, then the id cache, then a linear scan of all registry
     * transactions. The scan result is cached so the next lookup skips the scan. With no registry
     * the result is null, even if the cache holds the id.
     */
    private BusinessTransaction2 findEntry(long transactionId) {
        BusinessTransaction2 entry = null;
        BusinessTransactionRegistry registry = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry();

        if (registry != null) {
            entry = registry.getById(transactionId);
            if (entry == null) {
                entry = entriesById.get(transactionId);
                if (entry == null) {
                    for (BusinessTransaction2 item : registry.getAllTransactions()) {
                        if (item.getId() == transactionId) {
                            entry = item;
                            // If another thread cached the same id first, its instance is used, so
                            // all callers share one entry.
                            BusinessTransaction2 existing = entriesById.putIfAbsent(
                                    transactionId, item);
                            if (existing != null) {
                                entry = existing;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return entry;
    }

    /**
     * Checks whether the transaction of the given context has async transaction configurations.
     * 
     * @param context transaction context
     * @return true if at least one configuration exists for the transaction
     */
    public boolean hasConfigs(TransactionContext5 context) {
        boolean result = false;
        if (context != null) {
            long transactionId = context.getBusinessTransaction().getId();
            Set<AsyncTransactionConfig> items = getConfigs(transactionId);
            // Treats both a null set and an empty set as having no configs.
            result = items != null && items.size() > 0;
        }
        return result;
    }

    /**
     * Applies updated configurations.
     * @param configs updated configurations
     */
    public void updateConfigs(AsyncTransactionConfigs configs) {
        Collection<AsyncTransactionConfig> items = configs.getAsyncTransactionConfigs();
        configStore.configure(items, transactionContext);
    }

    public ExitCallProperties getOrCreateEntry(TransactionContext5 context) {
        String exitKey = context.getExitKey();
        ExitCallProperties item = entriesByKey.get(exitKey);

        if (item == null) {
            item = new ExitCallProperties(context.getExitCallType(), context.getExitCallIdentity(), configChannel);
            // When two threads race, the loser returns the winner's entry and skips ensureStarted.
            // Only the thread that inserts schedules the task.
            ExitCallProperties existing = entriesByKey.putIfAbsent(exitKey, item);
            if (existing != null) {
                return existing;
            }
            ensureStarted();
            if (logger.isDebugEnabled()) {
                logger.debug("93afc1580b0ca8b7,1,1373991142" + item.getDescription());
            }
        }
        return item;
    }

    /**
     * Ensures that this task has been scheduled.
     */
    private void ensureStarted() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    getTimerService();
                    // The long timer value serves as both initial delay and period, in seconds.
                    // For 60, the first run comes after 60 s and then every 60 s.
                    timeSource.set(TransactionMonitorService3.getLongTimer());
                    scheduledTask = timerService.schedule(this, timeSource
                            .get(), timeSource.get(), AgentTimeUnit.SECONDS);
                    initialized = true;
                }
            }
        }
    }

    /**
     * Lazy instantiation of the timer service.
     * 
     * @return timer service
     */
    private EnvironmentInfo getTimerService() {
        if (timerService == null) {
            timerService = AgentConfiguration.getScheduler();
        }
        return timerService;
    }

    public void run() {
        // The short timer is multiplied by 1000 before being compared with getIdleTime. For
        // example, 30 gives a threshold of 30000.
        long idleTreshold = TransactionMonitorService3.getShortTimer() * 1000L;

        for (String key : entriesByKey.keySet()) {
            ExitCallProperties item = entriesByKey.get(key);
            long idleness = item.getIdleTime();

            // An entry is removed only when it has been idle long enough and also reports itself
            // removable.
            if (idleness >= idleTreshold && item.isRemovable()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("62b7ff8f517b0345,1,1373991143", item,
                            idleness));
                }
                entriesByKey.remove(key);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("f6669acfe0edf2cf,1,1373991143", entriesByKey.size()));
        }

        if (timeSource.get() != TransactionMonitorService3.getLongTimer()) {
            /*
             * The timer interval has changed, so the task is rescheduled with the new one.
             */
            synchronized (this) {
                // cancel(false) does not interrupt the run in progress. Resetting initialized
                // under the lock lets ensureStarted schedule again with the new value. A change
                // from 60 to 120 gives a fresh task running every 120 s.
                scheduledTask.cancel(false);
                initialized = false;
                ensureStarted();
            }
        }
    }

	public void setConfigChannel(IConfigurationChannel configChannel) {
		// Only entries created after this call receive the new channel, since each
		// ExitCallProperties is given the channel when it is constructed.
		this.configChannel = configChannel;
	}

}
