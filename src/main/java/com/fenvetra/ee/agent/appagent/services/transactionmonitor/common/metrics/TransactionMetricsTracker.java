/*
 * Counts exit calls and business transactions in two bounded in-memory maps, and works out the
 * names and entry points that the transaction monitor reports them under. The constructor creates
 * both maps, starts a fixed-rate DiagnosticsTask on the EnvironmentInfo scheduler and records a
 * skew-adjusted start time; restartRefresh replaces that task. resolveExitCallName registers a
 * summed exit call metric when first needed, counts the call in its cache entry and on that
 * metric, then asks the exit call registry for the name. resolveBusinessTransaction counts the
 * transaction under a key built from its name and type, then looks up or creates its entry point.
 * Once a map holds more than MAX_CACHE_SIZE entries, new work is counted under a shared overflow
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.SkewResult;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricSpecException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLimitReachedException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.BusinessTransactionStats;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.JavaLazyInit;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.LazyHolder;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

/**
 * Tracking, caching and reporting of transaction level metrics like exit call counts and business transaction
 * metrics.
 *
 */
public class TransactionMetricsTracker
{
    private static final Logger logger;

    /**
     * Period, and initial delay, in seconds of the refresh task that the constructor and
     * restartRefresh schedule.
     */
    private static final long REFRESH_INTERVAL_SECONDS = 60L;

    private static final long CACHE_EXPIRY_SECONDS = 300L;

    private static final long SHORT_INTERVAL_SECONDS = 15L;

    /**
     * A map counts as full only when its size is greater than this value. With 50 entries the
     * check still passes, so a 51st distinct name is added; from then on calls fall back to the
     * shared overflow name.
     */
    private static final int MAX_CACHE_SIZE = 50;

    /**
     * Per-business-transaction counters keyed by name plus type string. The holder starts empty
     * and the constructor fills it, so every method after construction can call get() safely.
     */
    private final LazyHolder<ActiveRequestMap<String, BusinessTransactionStats>> businessTransactionCache = (LazyHolder) new JavaLazyInit(null);
    
    /**
     * Per-exit-call counters keyed by the call name passed to resolveExitCallName, or by the
     * shared overflow name once the map is full.
     */
    private final LazyHolder<ActiveRequestMap<String, ExitCallMetric>> exitCallCache = (LazyHolder) new JavaLazyInit(null);
    
    private final TransactionMonitor transactionMonitorService;

    private final CommonServices agentContext;

    private final ServiceContext agentServices;

    private final SkewHandler skewHandler;

    private final EnvironmentInfo scheduler;

    /**
     * Stays null until ensureMetricRegistered obtains the metric from the collector. A failed
     * registration leaves it null, so the next call tries again and counting skips the metric
     * until then.
     */
    private AggregatedMetric aggregatedExitCallMetric;

    private MetricSpec exitCallMetricDefinition;

    private long lastRefreshTime = 0L;

    /**
     * Handle of the current refresh task, kept so that scheduleRefresh can cancel it before
     * starting a replacement.
     */
    private ScheduledTask refreshTask;

    /**
     * Text constants built once at class load. Index 0 and index 5 are the overflow names for exit
     * calls and business transactions, index 3 is the entry point name, index 6 is the metric
     * name, and the rest are log text.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static
    {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public TransactionMetricsTracker(ServiceContext agentServices, CommonServices commonServices, IConfigManager configManager,
            TransactionMonitor transactionMonitorService, EnvironmentInfo scheduler)
    {

        // initialize any data structures
        this.agentContext = commonServices;
        // The skew handler must be assigned before getSkewAdjustedTime runs at the end of the
        // constructor, because that method reads it.
        this.skewHandler = configManager.getIConfigChannel().getSkewHandler();
        this.agentServices = agentServices;
        this.transactionMonitorService = transactionMonitorService;
        this.scheduler = scheduler;
        this.businessTransactionCache.set(new ActiveRequestMap<String, BusinessTransactionStats>());
        this.exitCallCache.set(new ActiveRequestMap<String, ExitCallMetric>());

        // start the timer
        scheduleRefresh(REFRESH_INTERVAL_SECONDS);

        // set the initial value for later checks
        lastRefreshTime = getSkewAdjustedTime();
    }

    /**
     * Synchronized so that concurrent first calls build the MetricSpec and fetch the metric at
     * most once while it is still null. Both caught exceptions are only logged, which leaves the
     * field null.
     */
    protected synchronized void ensureMetricRegistered()
    {
        if (aggregatedExitCallMetric == null)
        {
            // Summed per interval, kept per node rather than rolled up across the cluster, and
            // handled as a regular counter when data is missing.
            exitCallMetricDefinition = new MetricSpec(
                    STRINGS[6],
                    MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricClusterRollupType.INDIVIDUAL,
                    MetricHoleHandlingType.REGULAR_COUNTER);
            try
            {
                aggregatedExitCallMetric = agentServices.getAgentContext().getMetricCollector().getMetric(exitCallMetricDefinition);
            }
            catch (InvalidMetricSpecException e1)
            {
                logger.error(
                        STRINGS[7], e1);
            }
            catch (MetricLimitReachedException e)
            {
                logger.error(
                        STRINGS[7], e);
            }
        }
    }

    public void restartRefresh()
    {
        logger.info(STRINGS[1]);
        scheduleRefresh(REFRESH_INTERVAL_SECONDS);
    }

    /**
     * Can be called again safely: the old task is cancelled first, so only one refresh task is
     * ever active. Its first run comes one full interval after scheduling.
     */
    protected void scheduleRefresh(long interval)
    {
        // cancel any existing task
        if (refreshTask != null)
        {
            // Passing false lets a run that is already executing finish instead of interrupting
            // it.
            refreshTask.cancel(false);
        }

        DiagnosticsTask task = new DiagnosticsTask(this, interval);
        refreshTask = scheduler.scheduleAtFixedRate(task, interval, interval, AgentTimeUnit.SECONDS);
    }

    /**
     * The call is counted under callName, but the returned string comes from the exit call
     * registry and depends only on the exit point type and subtype in callInformation.
     */
    public String resolveExitCallName(String callName, ExitCallInfo callInformation)
    {
        ensureMetricRegistered();

        // once the cache is full, further calls are counted under a shared name
        if (exitCallCache.get().size() > MAX_CACHE_SIZE)
        {
            callName = STRINGS[0];
        }

        // Missing either because the name is new or because the map was emptied elsewhere; both
        // cases create a fresh entry with its counter starting here.
        ExitCallMetric exitCallStats = exitCallCache.get().get(callName);

        // either not found, or the cache was reset
        if (exitCallStats == null)
        {
            // create a new entry
            exitCallStats = new ExitCallMetric(this, callName, callInformation);

            // add it to the cache
            exitCallCache.get().put(callName, exitCallStats);
        }

        // The per-name counter is incremented on every call, even when the shared metric is
        // unavailable.
        exitCallStats.counter.incrementAndGet();

        // count the call on the aggregated metric if it was registered
        if (aggregatedExitCallMetric != null)
        {
            aggregatedExitCallMetric.addValue(1L);
        }

        TransactionExitPointType exitPointType = callInformation.getExitPointType();
        String exitPointSubtype = callInformation.getExitPointSubtype();

        // the name shown for this exit call depends on its exit point type and subtype
        return transactionMonitorService.getExitCallRegistry().getExitPointName(exitPointType, exitPointSubtype);

    }

    /**
     * Uses the same limit as resolveBusinessTransaction but the opposite comparison. It returns
     * true up to and including 50 entries, which is exactly when new names are still stored under
     * their own key.
     */
    public boolean hasRoomForTransactions()
    {
        return businessTransactionCache.get().size() <= MAX_CACHE_SIZE;
    }

    /**
     * Counts a business transaction under a key built from its name and type, then finds the matching entry point,
     * registering one if none exists.
     *
     * @param txName
     * @param txType
     * @param autoCreate
     * @return the entry point for the business transaction
     */
    public AgentBusinessTransaction resolveBusinessTransaction(String txName, BusinessTransactionType txType,
            boolean autoCreate)
    {
    	// The flag is read once on entry, so every branch of this call sees the same value even if
    	// AgentFlags.branchFlag changes while it runs.
    	int flag = AgentFlags.branchFlag ? 1 : 0;
    	
        // When the map is full, both name and type are replaced, so all overflow transactions
        // share one key.
        if (businessTransactionCache.get().size() > MAX_CACHE_SIZE)
        {
            txName = STRINGS[5];
            txType = AgentImplementationLoader.getImplementation().getBusinessTransactionType();
        }

        if (txType == null)
        {
            txType = AgentImplementationLoader.getImplementation().getBusinessTransactionType();
        }

        // A null type adds nothing to the key. For example, name "checkout" with type T becomes
        // "checkout" + T.toString(), and name "checkout" with no type becomes just "checkout".
        String uniqueKey = txName + ((txType != null) ? txType.toString() : "");
        BusinessTransactionStats info = businessTransactionCache.get().get(uniqueKey);

        if (info == null)
        {
            info = new BusinessTransactionStats(txName, txType);

            businessTransactionCache.get().put(uniqueKey, info);

            // A newly stored entry is incremented here only when the flag was set on entry; an
            // existing entry is always incremented.
            if (flag != 0)
            {
                info.increment();
            }
        }
        else
        {
            // increment the BT's stats counters
            info.increment();
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(STRINGS[4] + uniqueKey
                    + STRINGS[2] + info.getCount() + "");
        }

        // look up the entry point for this business transaction
        BusinessTransactionRegistry entryPointRegistry = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry();
        TransactionEntryPointType entryPointType = AgentImplementationLoader.getImplementation().getEntryPointType();

        // The lookup uses the constant name STRINGS[3], not txName, and first tries to match the
        // qualifier exactly (null here).
        AgentBusinessTransaction entryPoint = entryPointRegistry.findEntryPoint(STRINGS[3], entryPointType, null);

        if (entryPoint == null)
        {
            // not found; try again without the qualifier, filtered by type
            entryPoint = entryPointRegistry.findEntryPointIgnoringQualifier(STRINGS[3], entryPointType);

            if (entryPoint == null)
            {
                // a new BT is specified, but no EP is found, try to create
                // one to match
                if (autoCreate)
                {
                    // create the entry point
                    entryPoint = entryPointRegistry.getOrCreateNamedDeferred(STRINGS[3], null,
                            entryPointType, txType, this, TransactionMonitorService3.getComponentId());                    
                	// With autoCreate and the flag off, the deferred entry point is returned.
                	// Otherwise the flow goes on to getOrCreateNamed, whose result is returned
                	// instead.
                	if(flag == 0)
    					return entryPoint;
                }
                
                entryPoint = entryPointRegistry.getOrCreateNamed(STRINGS[3], null,
                        entryPointType, txType, this, TransactionMonitorService3.getComponentId());
            }
        }

        return entryPoint;
    }

    /**
     * Applies the handler's skew offset to Clock.now(). For example, with now = 1000 and offset
     * 20, a positive skew gives 1020 and a negative one gives 980.
     */
    protected long getSkewAdjustedTime()
    {
        SkewResult result = skewHandler.currentSkew();
        long rawTime = Clock.now();
        if (result.positive)
        {
            rawTime += result.offset;
            if(!AgentFlags.branchFlag){
            	return rawTime;
            }            
        }

        rawTime -= result.offset;
        return rawTime;
    }

    /**
     * Package-level static accessors give same-package code access to private state of a given
     * tracker instance.
     */
    static LazyHolder getBusinessTransactionCache(TransactionMetricsTracker tracker)
    {
        return tracker.businessTransactionCache;
    }

    static Logger getLogger()
    {
        return logger;
    }

    static long getLastRefreshTime(TransactionMetricsTracker tracker)
    {
        return tracker.lastRefreshTime;
    }

    static CommonServices getAgentContext(TransactionMetricsTracker tracker)
    {
        return tracker.agentContext;
    }

    /**
     * Returns the value it stored, so a caller can assign and use it in a single expression.
     */
    static long setLastRefreshTime(TransactionMetricsTracker tracker, long lastRefreshTime)
    {
        tracker.lastRefreshTime = lastRefreshTime;
        return lastRefreshTime;
    }

    static LazyHolder getExitCallCache(TransactionMetricsTracker tracker)
    {
        return tracker.exitCallCache;
    }

    /**
     * Produces a fresh char array for decode to change in place. A single-character input is first
     * XORed with 0x65.
     */
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x65;
        }
        return chars;
    }

    // Decodes a string constant masked with a repeating five-value XOR key.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends on position modulo 5. For example, index 7 gives 7 % 5 = 2 and so
            // key 39.
            switch (i % 5)
            {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the shared canonical String instance for equal text.
        return new String(chars).intern();
    }

}
