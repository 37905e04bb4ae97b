/*
 * Samples JVM memory and garbage-collection figures from the platform management beans and feeds
 * them into aggregated metrics built by a MetricCreator. The constructor resolves a name and may
 * switch everything off through shouldDisable. Otherwise it builds heap and non-heap metric nodes
 * from copies of the root node, then calls initCollectors and initMemoryPools. reconfigure merges
 * new settings and reruns initCollectors. Each collectMetrics call runs the heap, non-heap, GC and
 * pool steps in turn, and each step has its own disabled flag that a failure can set so later
 * calls skip that step. Matching memory pools go to the PermGenTracker singleton, and the chosen
 * GC beans go to the GcTracker, which backs getCollectionCount and getCollectionTime.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationRegistry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BatchCountHolder;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.proto.MetricCollector;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryMetricsCollector extends BaseCollector implements MetricCollector, MetricsSource {

    private static final Logger LOG;
    /**
     * Divisor that turns byte counts into whole megabytes by long division, so 1,572,864 bytes is
     * recorded as 1.
     */
    private static final int BYTES_PER_MB = 1048576;
    private static final String DEFAULT_NAME;
    private static final String VM_NAME_MARKER;
    private static final String JAVA_VERSION_PREFIX;
    private static final String UNUSED_STRING;
    private static final String PERM_GEN_FLAG;

    private String name;
    private final AgentContext2 context;

    /**
     * Static, so names added here are shared by every instance; the static block seeds it, and
     * initCollectors adds configured names without ever clearing it.
     */
    private static final Set<String> youngCollectorNames = new HashSet<String>();

    private static final Set<String> oldCollectorNames = new HashSet<String>();

    private AggregatedMetric heapUsedMetric;
    private AggregatedMetric heapCommittedMetric;
    private AggregatedMetric heapMaxMetric;
    private AggregatedMetric nonHeapUsedMetric;
    private AggregatedMetric nonHeapCommittedMetric;
    private AggregatedMetric nonHeapMaxMetric;

    private AggregatedMetric gcTotalTimeMetric;

    private AggregatedMetric youngGcCountMetric;
    private AggregatedMetric youngGcTimeMetric;
    private AggregatedMetric oldGcCountMetric;
    private AggregatedMetric oldGcTimeMetric;

    /**
     * Looked up once each: initCollectors searches again only while the field is still null, so a
     * bean found earlier is kept across reconfigure.
     */
    private GarbageCollectorMXBean youngGcBean;
    private GarbageCollectorMXBean oldGcBean;

    private MetricNode rootNode;
    private AggregatedMetric heapPercentMetric;
    private AggregatedMetric nonHeapPercentMetric;

    /**
     * Stays null when the constructor returns early from shouldDisable, which is why
     * getHeapMemoryUsage checks it before use.
     */
    MemoryMXBean memoryBean = null;
    /**
     * collectPools removes a pool from this list when reading it fails, so later cycles no longer
     * visit that pool.
     */
    List<MemoryPoolMXBean> memoryPools = null;

    /**
     * Each flag makes the matching collect step return at once; once set, nothing in this class
     * clears it.
     */
    private boolean heapDisabled, nonHeapDisabled, poolsDisabled, gcDisabled, maxDisabled;

    private Map<String, String> config = null;

    GcTracker tracker;

    /**
     * Pool names that registerPool hands to PermGenTracker; this initializer can read strings
     * because class initialization finishes before any instance is built.
     */
    private final String[] poolNames = new String[]{
            strings[29], strings[27],
            strings[31]
    };
    private final ServiceContext services;
    private final MetricCreator metricFactory;
    /**
     * Count IllegalArgumentException failures of the heap and non-heap steps; they are never reset
     * after a successful read.
     */
    private int nonHeapErrorCount, heapErrorCount;

    public MemoryMetricsCollector(AgentContext2 context, MetricNode rootNode, Map<String, String> config, GcTracker tracker, ServiceContext services, boolean maxDisabled, MetricCreator metricFactory) {
        this.context = context;
        this.config = config;
        this.tracker = tracker;
        this.services = services;
        this.metricFactory = metricFactory;
        // Registration happens before the disable check, so a collector that shouldDisable
        // switches off is still registered.
        InstrumentationRegistry.register(this);
        if (maxDisabled)
            this.maxDisabled = true;

        // fall back to the default name when none is configured
        this.name = config.get(strings[33]);
        if (name != null)
            name = name.trim();
        if (StringUtils.isEmpty(name))
            name = DEFAULT_NAME;

        // When disabled, all five flags are set and the constructor returns before any metric,
        // bean or tracker is set up, so every collect step is a no-op.
        if(shouldDisable()) {
            this.gcDisabled = true;
            this.poolsDisabled = true;
            this.nonHeapDisabled = true;
            this.heapDisabled = true;
            this.maxDisabled = true;
            return;
        }

        // Separate copies keep the heap and non-heap properties added next from leaking into each
        // other or into the caller's node.
        MetricNode heap = rootNode.copy();
        MetricNode nonHeap = rootNode.copy();

        this.rootNode = rootNode.copy();


        heap.addProperty(strings[28], strings[25]);
        nonHeap.addProperty(strings[28], strings[26]);

        //initializing metrics
        this.heapUsedMetric = metricFactory.getMetricForOwner(heap, strings[8], context);
        this.heapPercentMetric = metricFactory.getMetricForOwner(heap, strings[32], context);
        this.heapCommittedMetric = metricFactory.getMetricForOwner(heap, strings[9], context);
        this.heapMaxMetric = metricFactory.getMetricForOwner(heap, strings[10], context);

        // Same metric name as the heap used metric; only the property added to the nonHeap node
        // tells the two apart.
        this.nonHeapUsedMetric = metricFactory.getMetricForOwner(nonHeap, strings[8], context);
        // Only the non-heap max and percent metrics depend on maxDisabled; the heap max and
        // percent are created either way, and collectNonHeap stops before touching these two when
        // the flag is set.
        if (!maxDisabled) {
            this.nonHeapMaxMetric = metricFactory.getMetricForOwner(nonHeap, strings[10], context);
            this.nonHeapPercentMetric = metricFactory.getMetricForOwner(nonHeap, strings[32], context);
        }
        this.nonHeapCommittedMetric = metricFactory.getMetricForOwner(nonHeap, strings[9], context);

        // The path is added after the heap and non-heap copies were taken, so it applies only to
        // the GC and pool metrics built on rootNode.
        this.rootNode.addPath(strings[30]);

        // Must follow the rootNode setup above, because the GC metrics are created on that node.
        initCollectors();
        initMemoryPools();
    }

    protected AggregatedMetric getNonHeapMaxMetric() {
        return nonHeapMaxMetric;
    }

    protected AggregatedMetric getNonHeapPercentMetric() {
        return nonHeapPercentMetric;
    }

    // collectors
    public void reconfigure(Map<String, String> configuration) {
        LOG.info(strings[23] + configuration);
        // this.config is the map passed to the constructor, so the merge changes the caller's map
        // too; only GC collector lookup is redone here, not pool registration.
        this.config.putAll(configuration);
        initCollectors();
    }

    private void initCollectors() {
        // Adds to the static sets without clearing them, so names from earlier configurations
        // still match.
        youngCollectorNames.addAll(StringUtils.splitToList(config.get(strings[0])));
        oldCollectorNames.addAll(StringUtils.splitToList(config.get(strings[21])));

        if (youngGcBean == null) {
            youngGcBean = findYoungGcBean();
            // The tracker receives null when no bean name matched.
            tracker.setYoungCollector(youngGcBean);
        }
        if (oldGcBean == null) {
            oldGcBean = findOldGcBean();
            tracker.setOldCollector(oldGcBean);
        }

        try {
            // The time metric serves as the created-once marker, so a bean found later through
            // reconfigure gets its metrics then, and repeat calls create no duplicates.
            if (youngGcBean != null && youngGcTimeMetric == null) {
                youngGcCountMetric = metricFactory.getForeverIncreasingMetricForOwner(rootNode, strings[19], context);
                youngGcTimeMetric = metricFactory.getForeverIncreasingMetricForOwner(rootNode, strings[22], context);
                LOG.info(strings[14]);
            }
            if (oldGcBean != null && oldGcTimeMetric == null) {
                oldGcCountMetric = metricFactory.getForeverIncreasingMetricForOwner(rootNode, strings[20], context);
                oldGcTimeMetric = metricFactory.getForeverIncreasingMetricForOwner(rootNode, strings[15], context);
                LOG.info(strings[18]);
            }

            // The total-time metric exists when at least one collector was found, matching the
            // guard collectGc uses before writing to it.
            if (oldGcBean != null || youngGcBean != null) {
                if (gcTotalTimeMetric == null) {
                    gcTotalTimeMetric = metricFactory.getForeverIncreasingMetricForOwner(rootNode, strings[16], context);
                    LOG.info(strings[17]);
                }
            }
        }
        catch (Throwable e) {
            //just in case
            LOG.error(e.getMessage(), e);
        }

    }

    private void initMemoryPools() {
        memoryBean = ManagementFactory.getMemoryMXBean();
        try {

            // A failure while listing or registering pools disables the whole pool step, even if
            // some pools were already registered.
            memoryPools = ManagementFactory.getMemoryPoolMXBeans();
            List<String> names = new ArrayList<String>();
            for (MemoryPoolMXBean pool : memoryPools) {
                names.add(pool.getName());
                registerPool(pool);
            }
            LOG.info(strings[38] + names);
        }
        catch (Throwable e) {
            LOG.error(strings[37], e);
            poolsDisabled = true;
        }
    }

    private void registerPool(MemoryPoolMXBean pool) {
        // The loop does not break on a match, so every entry in poolNames is compared against the
        // pool.
        for (String permEnvName : poolNames) {
            if (permEnvName.equals(pool.getName())) {
                PermGenTracker.getInstance().register(pool, services);
                LOG.info(strings[49] + permEnvName + "");
            }
        }
    }

    // update
    public void collectMetrics() {
        // The order sets nothing up: each step checks only its own flag, so a disabled step does
        // not stop the ones after it.
        collectHeap();
        collectNonHeap();
        collectGc();
        collectPools();
    }

    private void collectNonHeap() {
        if (nonHeapDisabled)
            return;
        try {
            MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();
            nonHeapUsedMetric.addValue((nonHeap.getUsed()) / BYTES_PER_MB);
            nonHeapCommittedMetric.addValue((nonHeap.getCommitted()) / BYTES_PER_MB);

            if (maxDisabled)
                return;

            // -1 means the maximum is undefined; skipping it avoids recording a negative max and a
            // negative percent.
            long max = nonHeap.getMax();
            //Max is -1 when undefined
            if (max != -1) {
                nonHeapMaxMetric.addValue((max) / BYTES_PER_MB);
                // Used is made a double before dividing so the ratio is not truncated to 0;
                // 536,870,912 used of 1,073,741,824 max gives 0.5 * 100 = 50.
                nonHeapPercentMetric.addValue((long) (nonHeap.getUsed() * 1d / max * 100));
            }
        }
        catch (IllegalArgumentException iae) {
            // Post-increment compares the count from before this failure, so with a limit of 3
            // failures one to four pass silently and the fifth disables the step.
            if (nonHeapErrorCount++ > JmxServiceConfig.MAX_ERROR_COUNT) {
                LOG.info(strings[24] + iae);
                nonHeapDisabled = true;
            }
        }
        catch (Throwable t) {
            // Any other error disables the non-heap step at once, without the counting applied
            // above.
            LOG.warn(strings[24], t);
            nonHeapDisabled = true;
        }
    }

    private void collectHeap() {
        if (heapDisabled)
            return;
        try {
            MemoryUsage heap = memoryBean.getHeapMemoryUsage();
            heapUsedMetric.addValue((heap.getUsed()) / BYTES_PER_MB);
            heapCommittedMetric.addValue((heap.getCommitted()) / BYTES_PER_MB);
            long max = heap.getMax();
            //Max can be -1 !
            if (max != -1) {
                heapMaxMetric.addValue((max) / BYTES_PER_MB);
                heapPercentMetric.addValue((long) (heap.getUsed() * 1d / max * 100));
            }
        }
        catch (IllegalArgumentException iae) {
            // Same counting as the non-heap step: the step turns off on the failure after the
            // count has passed MAX_ERROR_COUNT.
            if (heapErrorCount++ > JmxServiceConfig.MAX_ERROR_COUNT) {
                LOG.info(strings[13] + iae);
                heapDisabled = true;
            }
        }
        catch (Throwable t) {
            LOG.warn(strings[13], t);
            heapDisabled = true;
        }
    }

    private void collectGc() {
        if (gcDisabled)
            return;

        try {

            //gc stuff
            long gcTime = 0;

            //collect young one here
            if (youngGcBean != null) {
                // The bean reports running totals since JVM start, which go to forever-increasing
                // metrics; the collection time is read again for the sum below.
                youngGcCountMetric.addValue(youngGcBean.getCollectionCount());
                youngGcTimeMetric.addValue(youngGcBean.getCollectionTime());
                gcTime += youngGcBean.getCollectionTime();
            }

            //old gen
            if (oldGcBean != null) {
                oldGcCountMetric.addValue(oldGcBean.getCollectionCount());
                oldGcTimeMetric.addValue(oldGcBean.getCollectionTime());
                gcTime += oldGcBean.getCollectionTime();
            }

            //collect total gc time  (young and old)
            if (oldGcBean != null || youngGcBean != null) {
                // Sum of both collectors' times, for example 120 ms young plus 80 ms old gives
                // 200.
                gcTotalTimeMetric.addValue(gcTime);
            }
        }
        catch (Throwable t) {
            LOG.warn(strings[50], t);
            // Any failure, including one from a single bean, turns off GC collection for both
            // collectors.
            gcDisabled = true;
        }
    }

    private void collectPools() {
        if (poolsDisabled)
            return;

        //walk through the pools
        for(Iterator<MemoryPoolMXBean> iterator = memoryPools.iterator(); iterator.hasNext();) {
            MemoryPoolMXBean pool = iterator.next();
            //safe to do for each pool
            try {
                MemoryUsage usage = pool.getUsage();

                // Each pool gets its own node copy carrying its name as a property, and the
                // metrics are fetched from the factory on every pass rather than kept in fields.
                MetricNode node = rootNode.copy();
                node.addProperty(strings[11], pool.getName());
                metricFactory.getMetricForOwner(node, strings[8], context).addValue((usage.getUsed()) / BYTES_PER_MB);
                // The max written next is not checked for -1; in long division -1 / 1048576 is 0,
                // so an undefined pool max is recorded as 0.
                metricFactory.getMetricForOwner(node, strings[9], context).addValue((usage.getCommitted()) / BYTES_PER_MB);
                //Max can be -1 !
                metricFactory.getMetricForOwner(node, strings[10], context).addValue((usage.getMax()) / BYTES_PER_MB);
            }
            catch (IllegalArgumentException iae) {
                // Counters are created lazily and kept per pool bean, so one failing pool does not
                // count against the others.
                BatchCountHolder c = poolErrorCounters.get(pool);
                if (c == null) {
                    c = new BatchCountHolder(0);
                    poolErrorCounters.put(pool, c);
                }
                if (c.incrementAndGet() > JmxServiceConfig.MAX_ERROR_COUNT) {
                    LOG.info(strings[12] + pool.getName() + strings[7] + iae);
                    // Removing through the iterator takes the pool out of memoryPools, so it is
                    // skipped on every later cycle.
                    iterator.remove();
                }
            }
            catch (Throwable t) {
                LOG.warn(strings[12] + pool.getName() + strings[7], t);
                // Any other error removes the pool at once, without counting.
                iterator.remove();
            }
        }
    }

    /**
     * Returns the first management bean whose name is in youngCollectorNames; names of all beans
     * seen are gathered so the warning can list them when nothing matches.
     */
    private GarbageCollectorMXBean findYoungGcBean() {
        try {
            StringBuilder sb = new StringBuilder();
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                String beanName = bean.getName();
                sb.append(beanName).append(strings[4]);
                for(String name: youngCollectorNames) {
                    if (bean.getName().equals(name)) {
                        LOG.info(strings[34] + bean.getName());
                        return bean;
                    }
                }
            }
            // Reached only when no bean name matched any configured name.
            LOG.warn(strings[5] + sb.toString() + strings[1] + strings[35] + strings[0]);
        }
        catch (Throwable t) {
            LOG.warn(strings[36], t);
        }
        // Null when nothing matched or the lookup threw.
        return null;
    }

    /**
     * Same search as findYoungGcBean, but against oldCollectorNames.
     */
    private GarbageCollectorMXBean findOldGcBean() {
        try {
            StringBuilder sb = new StringBuilder();
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                String beanName = bean.getName();
                sb.append(beanName).append(strings[4]);
                for(String name: oldCollectorNames) {
                    if (bean.getName().equals(name)) {
                        LOG.info(strings[3] + bean.getName());
                        return bean;
                    }
                }
            }
            LOG.warn(strings[5] + sb.toString() + strings[1] + strings[6] + strings[0]);
        }
        catch (Throwable t) {
            LOG.warn(strings[2], t);
        }
        return null;
    }

    // true when the JVM vendor, version and start arguments require turning memory collection off
    private boolean shouldDisable() {
        boolean result = false;

        try {
            // If either property is missing, the call on null below throws, the catch logs it, and
            // the method returns false.
            String version = System.getProperty(strings[48]);
            String vmName  = System.getProperty(strings[47]);

            // Any VM whose name lacks the marker keeps collection on.
            if(!vmName.contains(VM_NAME_MARKER))
                return result;

            if(version.startsWith(JAVA_VERSION_PREFIX)) {
                // Collator orders strings by locale rules, not by raw char codes; only versions it
                // places before DEFAULT_NAME go on to the argument check.
                Collator c = Collator.getInstance();
                if(c.compare(version, DEFAULT_NAME) < 0) {
                    final List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
                    if (jvmArgs != null) {
                        for (final String jvmArgument : jvmArgs) {
                            // The first input argument containing the flag decides the result; the
                            // rest are not checked.
                            if (jvmArgument.contains(PERM_GEN_FLAG)) {
                                result = true;
                                LOG.warn(strings[45] + version + strings[39] + vmName +
                                        strings[43] + strings[41] + strings[42] + DEFAULT_NAME +
                                        strings[40]);
                                // Besides the log line, an error event is sent through reportError
                                // before returning true.
                                reportError(strings[46]);
                                return result;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            // A failure leaves result false, so memory collection stays on.
            LOG.error(strings[44], t);

        }
        return result;
    }


    /**
     * Instance initializers run before the constructor body wherever the field sits in the class,
     * so this map exists before collectPools first runs.
     */
    private final Map<MemoryPoolMXBean, BatchCountHolder> poolErrorCounters =
            new HashMap<MemoryPoolMXBean, BatchCountHolder>();

    private static final String[] strings;

    static {
        // Runs in textual order after the two static name sets, which are declared earlier, so
        // they already exist when this block adds to them.
        String[] values = new String[51];
        DEFAULT_NAME = xorString(xorChars(""));
        PERM_GEN_FLAG = xorString(xorChars(""));
        UNUSED_STRING = xorString(xorChars(""));
        JAVA_VERSION_PREFIX = xorString(xorChars(""));
        VM_NAME_MARKER = xorString(xorChars(""));
        values[0] = xorString(xorChars(""));
        values[1] = xorString(xorChars(""));
        values[2] = xorString(xorChars(""));
        values[3] = xorString(xorChars(""));
        values[4] = xorString(xorChars(""));
        values[5] = xorString(xorChars(""));
        values[6] = xorString(xorChars(""));
        values[7] = xorString(xorChars(""));
        values[8] = xorString(xorChars(""));
        values[9] = xorString(xorChars(""));
        values[10] = xorString(xorChars(""));
        values[11] = xorString(xorChars(""));
        values[12] = xorString(xorChars(""));
        values[13] = xorString(xorChars(""));
        values[14] = xorString(xorChars(""));
        values[15] = xorString(xorChars(""));
        values[16] = xorString(xorChars(""));
        values[17] = xorString(xorChars(""));
        values[18] = xorString(xorChars(""));
        values[19] = xorString(xorChars(""));
        values[20] = xorString(xorChars(""));
        values[21] = xorString(xorChars(""));
        values[22] = xorString(xorChars(""));
        values[23] = xorString(xorChars(""));
        values[24] = xorString(xorChars(""));
        values[25] = xorString(xorChars(""));
        values[26] = xorString(xorChars(""));
        values[27] = xorString(xorChars(""));
        values[28] = xorString(xorChars(""));
        values[29] = xorString(xorChars(""));
        values[30] = xorString(xorChars(""));
        values[31] = xorString(xorChars(""));
        values[32] = xorString(xorChars(""));
        values[33] = xorString(xorChars(""));
        values[34] = xorString(xorChars(""));
        values[35] = xorString(xorChars(""));
        values[36] = xorString(xorChars(""));
        values[37] = xorString(xorChars(""));
        values[38] = xorString(xorChars(""));
        values[39] = xorString(xorChars(""));
        values[40] = xorString(xorChars(""));
        values[41] = xorString(xorChars(""));
        values[42] = xorString(xorChars(""));
        values[43] = xorString(xorChars(""));
        values[44] = xorString(xorChars(""));
        values[45] = xorString(xorChars(""));
        values[46] = xorString(xorChars(""));
        values[47] = xorString(xorChars(""));
        values[48] = xorString(xorChars(""));
        values[49] = xorString(xorChars(""));
        values[50] = xorString(xorChars(""));
        strings = values;
        // The logger is set only here, but instance methods that use it cannot run before class
        // initialization completes.
        LOG = Logger.getLogger(xorString(xorChars("")));
        // Seed names that initCollectors later extends with configured ones.
        youngCollectorNames.add(xorString(xorChars("")));
        oldCollectorNames.add(xorString(xorChars("")));
        youngCollectorNames.add(xorString(xorChars("")));
        youngCollectorNames.add(xorString(xorChars("")));
        youngCollectorNames.add(xorString(xorChars("")));
        oldCollectorNames.add(xorString(xorChars("")));
        oldCollectorNames.add(xorString(xorChars("")));
        oldCollectorNames.add(xorString(xorChars("")));
        youngCollectorNames.add(xorString(xorChars("")));
        youngCollectorNames.add(xorString(xorChars("")));
        oldCollectorNames.add(xorString(xorChars("")));
        oldCollectorNames.add(xorString(xorChars("")));
        oldCollectorNames.add(xorString(xorChars("")));
    }

    /**
     * Builds an error-severity agent event stamped with Clock.now() and sends it through
     * AgentEventSender with the service context and the scheduler from AgentConfiguration.
     */
    private void reportError(String message) {
        final AgentEventData aed = new AgentEventData(Clock.now(),
                NotificationSeverity.ERROR,
                EventType.AGENT_EVENT,
                null,
                message);
        EnvironmentInfo es = AgentConfiguration.getScheduler();
        new AgentEventSender(aed, services, es).send();
    }

    public long getCollectionCount() {
        // -1 signals that no tracker was supplied.
        long count = -1;
        if (tracker != null)
            count = tracker.getCount();
        return count;
    }

    public long getCollectionTime() {
        long t = -1;
        if (tracker != null)
            t = tracker.getTime();
        return t;
    }

    public MemoryUsage getHeapMemoryUsage() {

        // Null when the constructor returned before initMemoryPools set the bean.
        return memoryBean != null ? this.memoryBean.getHeapMemoryUsage() : null;
    }

    public boolean isPermGenAvailableForRetransform() {
        PermGenTracker t = PermGenTracker.getInstance();
        // Reports true when PermGenTracker gives back no instance.
        return t != null ? t.isAvailableForRetransform() : true;
    }

    /**
     * Single-character input gets an extra XOR with 0x0E before xorString runs; longer input
     * passes through unchanged, in a fresh array from toCharArray that xorString may change in
     * place.
     */
    private static char[] xorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 0x0E);
        return chars;
    }

    /**
     * XORs each char with a key picked by its position modulo 5, cycling 52, 75, 39, 30, 14; index
     * 7 gives 7 % 5 = 2 and key 39. Applying the same keys again restores the input, since XOR
     * undoes itself.
     */
    private static String xorString(char[] chars) {
        char c;
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
}
