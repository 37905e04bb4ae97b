/*
 * Keeps the per-exit-point metric sets for exit calls, keyed either by an ExitCallInfo or by a
 * string id, and creates them the first time they are asked for. Each kind of key has two layouts:
 * an array indexed by exit type ordinal, or a nested map keyed by metric name, and the
 * DiscoveryFilter policy picks one on every lookup. Creating a set registers three aggregated
 * metrics with the shared aggregator; a nanosecond response-time metric is added later, only when
 * a caller asks for it. reportMetrics walks all four caches and hands every filled set to the
 * collector, while evict clears only the two ExitCallInfo caches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointPolicyFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryFilter;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointTypeRegistry;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;

import java.util.List;

public class TransactionExitMetrics2 {


    /**
     * Every metric created here is registered through this aggregator, and its return value is
     * what the sets hold.
     */
    private final MetricAggregator aggregator;


    //
    // OBJECTS
    //
    // Exit call metrics, keyed by exit call and then either by exit type ordinal (array)
    // or by metric name (nested map). The arrays are synchronized on when a slot is filled.

    private final ActiveRequestMap<ExitCallInfo, ExitPointMetricSet[]> exitCallMetricsByType;
    /**
     * For one key, a metric name maps to its set; this layout is used when the policy tracks the
     * exit type and name by name.
     */
    private final ActiveRequestMap<ExitCallInfo, ActiveRequestMap<String, ExitPointMetricSet>> exitCallMetricsByName;


    //
    // Strings - the same two layouts, keyed on a string name


    private final ActiveRequestMap<String, ExitPointMetricSet[]> stringMetricsByType;
    /**
     * These two caches mirror the ExitCallInfo caches, keyed by a caller-supplied string id
     * instead.
     */
    private final ActiveRequestMap<String, ActiveRequestMap<String, ExitPointMetricSet>> stringMetricsByName;

    // decides whether metrics are looked up by name or by type
    private final DiscoveryFilter exitPointPolicy;

    public TransactionExitMetrics2(MetricAggregator aggregator, TransactionMonitor agentContext) {
        // Uses the policy from ExitPointPolicyFactory.getInstance().
        this(aggregator, agentContext, ExitPointPolicyFactory.getInstance());
    }

    public TransactionExitMetrics2(MetricAggregator aggregator,
                                   TransactionMonitor agentContext,
                                   DiscoveryFilter exitPointPolicy)
    {

        this.aggregator = aggregator;

        // All four caches get the same size argument, the same second label and the agent context;
        // only the third label differs between them.
        exitCallMetricsByType = new BoundedCacheMap<ExitCallInfo, ExitPointMetricSet[]>(
                5000, strings[2], strings[1], agentContext);
        exitCallMetricsByName = new BoundedCacheMap<ExitCallInfo, ActiveRequestMap<String, ExitPointMetricSet>>(
                5000, strings[2], strings[0], agentContext);
        stringMetricsByType = new BoundedCacheMap<String, ExitPointMetricSet[]>(
                5000, strings[2], strings[4], agentContext);
        stringMetricsByName = new BoundedCacheMap<String, ActiveRequestMap<String, ExitPointMetricSet>>(
                5000, strings[2], strings[3], agentContext);
        this.exitPointPolicy = exitPointPolicy;
    }
    
    /**
     * Only the ExitCallInfo caches are cleared; sets stored under string ids stay until those
     * caches drop them.
     */
    protected void evict(ExitCallInfo eci) {
        exitCallMetricsByType.remove(eci);
        exitCallMetricsByName.remove(eci);
    }


    protected void reportMetrics(MetricCollector metricCollector) {

        // The flag is read once, so a change made during the walk has no effect until the next
        // call.
        int breakFlag = AgentFlags.breakFlag;
    	JavaSpecificIterator iter = stringMetricsByType.valuesIterator();
        while (iter.hasNext()){
    	    ExitPointMetricSet[] entry = (ExitPointMetricSet[])iter.next();
            
            // Slots are filled lazily, so a null means that exit type was never looked up for this
            // key.
            for (int i = 0; i < entry.length; i++ )  {
                ExitPointMetricSet eps = entry[i];
                if(eps != null) {
                    eps.report(metricCollector);
                }
                // With a nonzero flag, each string section stops after its first slot or key. For
                // example, with [null, X] nothing is reported, because slot 0 is null and the
                // loops end before X is reached.
                if(breakFlag != 0)
                {
                    break;
                }
            }            
            if(breakFlag != 0)
            {
                break;
            }
        }

        JavaSpecificIterator iters = stringMetricsByName.valuesIterator();
        while (iters.hasNext()){
            ActiveRequestMap erm = (ActiveRequestMap) iters.next();
            
            JavaSpecificIterator iterss = erm.keyIterator();
            while (iterss.hasNext()){
                String key = (String) iterss.next();
                ExitPointMetricSet eps = (ExitPointMetricSet)erm.get(key);                
                if(eps != null) {
                    eps.report(metricCollector);
                }
                if(breakFlag != 0)
                {
                    break;
                }                    
            }
            if(breakFlag != 0)
            {
                break;
            }            
        }

        // The two ExitCallInfo sections do not check the flag and always report every filled slot
        // and key.
        JavaSpecificIterator callIter = exitCallMetricsByType.valuesIterator();
        while (callIter.hasNext()){
            ExitPointMetricSet[] entry = (ExitPointMetricSet[])callIter.next();
            for (int i = 0; i < entry.length; i++ )  {
                if(entry[i] != null) {
                    entry[i].report(metricCollector);
                }
            }
        }

        JavaSpecificIterator callIters = exitCallMetricsByName.valuesIterator();
        while (callIters.hasNext()){
            ActiveRequestMap erm = (ActiveRequestMap) callIters.next();
            JavaSpecificIterator keys = erm.keyIterator();
            while (keys.hasNext()){
                ExitPointMetricSet eps = (ExitPointMetricSet)erm.get(keys.next());
                if(eps != null) {
                    eps.report(metricCollector);
                }
            }
        }
    }
    

    //
    //
    // BEGIN Exit Call Related
    //    (Object to Metrics Mapping)
    //

    protected final ExitPointMetricSet getExitCallMetric(
    	ExitCallInfo eci,
        TransactionExitPointType exitCallType,
        List<ExitPointDescriptor> epl,
        String metricName,
        boolean needsResponseTime,
        boolean isCrossApp

    ) throws MetricDefinitionException, MetricCollectionException {

        // The policy is asked on every call, so one key can hold sets in both layouts if its
        // answer changes between calls.
        if (exitPointPolicy.isTrackedByName(exitCallType, metricName)){
            return getExitCallMetricFromNameMap(eci, exitCallType, epl, metricName, needsResponseTime, isCrossApp);
        }

        return getExitCallMetricFromTypeArray(eci, exitCallType, epl, metricName, needsResponseTime, isCrossApp);
    }

    //
    // Internal method used when the policy requires details - uses the two level hash map approach
    //

    protected final ExitPointMetricSet getExitCallMetricFromNameMap(
            ExitCallInfo eci,
            TransactionExitPointType exitCallType,
            List<ExitPointDescriptor> epl,
            String metricName,
            boolean needsResponseTime,
            boolean isCrossApp
    ) throws MetricDefinitionException, MetricCollectionException {

        // Get-or-create: when two threads race, putIfAbsent keeps the first map stored and the
        // other thread takes that map up, dropping its own.
        ActiveRequestMap<String, ExitPointMetricSet> nameMap = exitCallMetricsByName.get(eci);

        if(nameMap == null) {
            nameMap = new ActiveRequestMap<String, ExitPointMetricSet>();
            ActiveRequestMap<String, ExitPointMetricSet> very = exitCallMetricsByName.putIfAbsent(eci, nameMap);
            nameMap = (very == null ? nameMap : very);
        }

        ExitPointMetricSet epms = nameMap.get(metricName);

        // The set is built, and its metrics registered, before putIfAbsent; a thread that loses
        // the race takes the stored set and drops the one it built.
        if(epms == null) {
            ExitPointMetricSet wally = createExitCallMetric(eci, exitCallType, epl, metricName, isCrossApp);
            epms = nameMap.putIfAbsent(metricName, wally);    // returns null if it was absent
            epms = (epms == null ? wally : epms);
        }

        // Runs on hits as well, so a set first made without a response-time metric gets one when a
        // later caller needs it.
        initExitCallResponseTime(epms, eci, exitCallType, epl,metricName, needsResponseTime, isCrossApp);

        return epms;
    }

    //
    // Internal method that looks up metrics in a per-key array indexed by exit type ordinal
    //

    protected final ExitPointMetricSet getExitCallMetricFromTypeArray(
    	ExitCallInfo eci,
        TransactionExitPointType exitCallType,
        List<ExitPointDescriptor> epl,
        String metricName,
        boolean needsResponseTime,
        boolean isCrossApp
    ) throws MetricDefinitionException, MetricCollectionException {

        ExitPointMetricSet[] allForThisKeyType = exitCallMetricsByType.get(eci);

        if(allForThisKeyType == null) {
            // The array has one slot per registered exit type; exitCallType.ordinal() must be
            // below ExitPointTypeRegistry.getTypeCount(), or the index at 348 throws.
            allForThisKeyType = new ExitPointMetricSet[ExitPointTypeRegistry.getTypeCount()];

    	    ExitPointMetricSet[] slot = exitCallMetricsByType.putIfAbsent(eci, allForThisKeyType);
            allForThisKeyType = (slot == null ? allForThisKeyType : slot);
        }


        // An exit type with ordinal 3 always uses slot 3 of the array for this key.
        final int pos = exitCallType.ordinal();
        ExitPointMetricSet curr;

        // The set is built outside the lock, so registration with the aggregator does not hold the
        // array's monitor.
        if(allForThisKeyType[pos] == null) {
            ExitPointMetricSet wally = createExitCallMetric(eci, exitCallType, epl, metricName, isCrossApp);
            synchronized (allForThisKeyType) {
                // The second check under the lock keeps the first stored set when two threads both
                // saw an empty slot; the later one drops what it built.
                if (allForThisKeyType[pos] == null) {
                    allForThisKeyType[pos] = wally;
                }
            }
        }

        // Reread after the lock so that a racing thread returns the stored set, not the one it
        // built.
        curr = allForThisKeyType[pos];

        initExitCallResponseTime(curr, eci, exitCallType, epl, metricName, needsResponseTime, isCrossApp);

        return curr;
    }

    private void initExitCallResponseTime(
            ExitPointMetricSet exitMetrics,
            ExitCallInfo eci,
            TransactionExitPointType exitCallType,
            List<ExitPointDescriptor> epl,
            String metricName,
            boolean needsResponseTime,
            boolean isCrossApp
    ) throws MetricDefinitionException, MetricCollectionException {


        // Registers only when asked for and not already present; a null from register leaves the
        // field unset, so the next call that needs it tries again.
        if(needsResponseTime && exitMetrics.getNanosResponseTime() == null) {

            long id = TransactionMonitorService3.getComponentId();

            AggregatedMetric art = aggregator.register(new CrossAppExitMetric(id,
                    BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, epl, exitCallType, metricName, eci,
                    isCrossApp));
            
            if (null != art){
                exitMetrics.setNanosResponseTime(art);
            }
        }
    }

    private ExitPointMetricSet createExitCallMetric(
            ExitCallInfo eci,
            TransactionExitPointType exitCallType,
            List<ExitPointDescriptor> epl,
            String name,
            boolean isCrossApp
    ) throws MetricCollectionException, MetricDefinitionException {

        // The three metrics differ only in counter type (average response time, calls per minute,
        // errors per minute) and share the component id, descriptors, type, name, key and
        // cross-app flag.
        AggregatedMetric m1 =
            aggregator.register(new CrossAppExitMetric(
                TransactionMonitorService3.getComponentId(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, epl, exitCallType, name, eci, isCrossApp));

        AggregatedMetric m2 =
            aggregator.register(new CrossAppExitMetric(
                TransactionMonitorService3.getComponentId(), BTPerformanceCounterType.CALLS_PER_MIN, epl, exitCallType, name, eci, isCrossApp));

        AggregatedMetric m3 =
            aggregator.register(new CrossAppExitMetric(
                TransactionMonitorService3.getComponentId(), BTPerformanceCounterType.ERRORS_PER_MIN, epl, exitCallType, name, eci, isCrossApp));


        // The metric source gets the same aggregator and parameters, so it can work with the same
        // name and key as the three metrics.
        ExitCallMetricSource metricSource =
            new ExitCallMetricSource(aggregator, name, epl, exitCallType, eci, isCrossApp);

        return new ExitPointMetricSet(m1, m2, m3, metricSource);
    }

    //
    //
    // BEGIN String-Related
    //   (String Name Mapping to Metrics)
    //

    public ExitPointMetricSet getStringMetric(
        String id,
        TransactionExitPointType exitCallType,
        List<ExitPointDescriptor> epl,
        String metricName,
        boolean needsResponseTime,
        boolean isCrossApp
    ) throws MetricDefinitionException, MetricCollectionException {

            // Same dispatch as getExitCallMetric, with a string id as the key.
            if (exitPointPolicy.isTrackedByName(exitCallType, metricName)){
                    return getStringMetricFromNameMap(id, exitCallType, epl, metricName, needsResponseTime, isCrossApp);
            }

            return getStringMetricFromTypeArray(id, exitCallType, epl, metricName, needsResponseTime, isCrossApp);
    }

    //
    // Internal method used when the policy requires details - uses the two level hash map approach
    //

    protected ExitPointMetricSet getStringMetricFromNameMap(
            String id,
            TransactionExitPointType exitCallType,
            List<ExitPointDescriptor> epl,
            String metricName,
            boolean needsResponseTime,
            boolean isCrossApp
    ) throws MetricDefinitionException, MetricCollectionException {

            // Get-or-create of the per-id name map; on a race, the map stored first wins.
            ActiveRequestMap<String, ExitPointMetricSet> nameMap = stringMetricsByName.get(id);

            if(nameMap == null) {
                    nameMap = new ActiveRequestMap<String, ExitPointMetricSet>();
                    ActiveRequestMap<String, ExitPointMetricSet> very = stringMetricsByName.putIfAbsent(id, nameMap);
                    nameMap = (very == null ? nameMap : very);
            }

            ExitPointMetricSet epms = nameMap.get(metricName);

            // As with exit calls, the set is built and registered before putIfAbsent, and a losing
            // thread's set is dropped.
            if(epms == null) {
                    ExitPointMetricSet wally = createStringMetric(id, exitCallType, epl, metricName, isCrossApp);
                    epms = nameMap.putIfAbsent(metricName, wally);    // returns null if it was absent
                    epms = (epms == null ? wally : epms);
            }

            initStringResponseTime(epms, id, exitCallType, epl, metricName, needsResponseTime, isCrossApp);

            return epms;
    }

    //
    // Internal method that looks up metrics in a per-key array indexed by exit type ordinal
    //

    protected ExitPointMetricSet getStringMetricFromTypeArray(String id,
                                      TransactionExitPointType exitCallType,
                                      List<ExitPointDescriptor> epl,
                                      String metricName,
                                      boolean needsResponseTime,
                                      boolean isCrossApp
    ) throws MetricDefinitionException, MetricCollectionException {

            ExitPointMetricSet[] allForThisKeyType = stringMetricsByType.get(id);

            if(allForThisKeyType == null) {
                    // One slot per registered exit type, indexed by ordinal as in the ExitCallInfo
                    // array layout.
                    allForThisKeyType = new ExitPointMetricSet[ExitPointTypeRegistry.getTypeCount()];

                    ExitPointMetricSet[] slot = stringMetricsByType.putIfAbsent(id, allForThisKeyType);
                    allForThisKeyType = (slot == null ? allForThisKeyType : slot);
            }


            final int pos = exitCallType.ordinal();
            ExitPointMetricSet curr;

            if(allForThisKeyType[pos] == null) {
                    // Built outside the lock; the check under the lock keeps the first stored set.
                    ExitPointMetricSet wally = createStringMetric(id, exitCallType, epl, metricName, isCrossApp);
                    synchronized (allForThisKeyType) {
                            if (allForThisKeyType[pos] == null) {
                                    allForThisKeyType[pos] = wally;
                            }
                    }
            }

            curr = allForThisKeyType[pos];

            // This block registers the nanosecond metric inline; it does the same steps as
            // initStringResponseTime.
            if(needsResponseTime && curr.getNanosResponseTime() == null) {

                    long componentId = TransactionMonitorService3.getComponentId();

                    AggregatedMetric avg= aggregator.register(new CrossAppExitMetric(componentId,
                                    BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, epl, exitCallType, metricName, id,
                                    isCrossApp));
                    if (null != avg){ 
                        curr.setNanosResponseTime(avg);
                    }
            }

            // This call registers again only when the block above got null back from register,
            // because otherwise the field is already set.
            initStringResponseTime(curr, id, exitCallType, epl, metricName, needsResponseTime, isCrossApp);

            return curr;
    }

    private ExitPointMetricSet createStringMetric(
            String id,
            TransactionExitPointType exitCallType,
            List<ExitPointDescriptor> epl,
            String name,
            boolean isCrossApp
    ) throws MetricCollectionException, MetricDefinitionException {

            // Same three metrics as createExitCallMetric, keyed by the string id instead of an
            // ExitCallInfo.
            AggregatedMetric m1 =
                aggregator.register(new CrossAppExitMetric(
                    TransactionMonitorService3.getComponentId(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, epl, exitCallType, name, id, isCrossApp));

            AggregatedMetric m2 =
                aggregator.register(new CrossAppExitMetric(
                    TransactionMonitorService3.getComponentId(), BTPerformanceCounterType.CALLS_PER_MIN, epl, exitCallType, name, id, isCrossApp));

            AggregatedMetric m3 =
                aggregator.register(new CrossAppExitMetric(
                    TransactionMonitorService3.getComponentId(), BTPerformanceCounterType.ERRORS_PER_MIN, epl, exitCallType, name, id, isCrossApp));

            ExitCallMetricSource metricSource =
                new ExitCallMetricSource(aggregator, name, epl, exitCallType, id, isCrossApp);

            return new ExitPointMetricSet(m1, m2, m3, metricSource);
    }

    private void initStringResponseTime(
            ExitPointMetricSet exitMetrics,
            String id,
            TransactionExitPointType exitCallType,
            List<ExitPointDescriptor> epl,
            String metricName,
            boolean needsResponseTime,
            boolean isCrossApp
    ) throws MetricDefinitionException, MetricCollectionException {


            // Same rule as initExitCallResponseTime: register only when requested and unset; a
            // null result is retried on a later call.
            if(needsResponseTime && exitMetrics.getNanosResponseTime() == null) {

                    long id2 = TransactionMonitorService3.getComponentId();

                    AggregatedMetric art = aggregator.register(new CrossAppExitMetric(id2,
                                    BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, epl, exitCallType, metricName, id,
                                    isCrossApp));
                    if (null != art){
                        exitMetrics.setNanosResponseTime(art);
                    }
            }
    }  
    /**
     * The constructor reads entries 0 to 4 of this array as cache labels.
     */
    private static final String[] strings = 
    new String[] {decode(""),
                 decode(""),
                 decode(""),
                 decode(""),
                 decode("")};

	// XOR-decodes an obfuscated string with a five-byte repeating key
	private static String decode(String encoded) {
	    // toCharArray gives a fresh array, so the loop changes only this copy; each char is XORed
	    // with one of five values picked by its index modulo 5.
	    char[] cs = encoded.toCharArray();
	    for (int i = 0; cs.length > i; i++) {
		int key;
		switch (i % 5) {
		case 0:
		    key = 91;
		    break;
		case 1:
		    key = 10;
		    break;
		case 2:
		    key = 91;
		    break;
		case 3:
		    key = 49;
		    break;
		default:
		    key = 65;
		    break;
		}
		cs[i] = (char) (cs[i] ^ key);
	    }
	    // Interning makes equal results share one String instance.
	    return new String(cs).intern();
	}

}
