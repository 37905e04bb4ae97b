/*
 * TransactionExitMetrics keeps aggregated call, response-time and error metrics for the exit
 * points a transaction calls. recordExitCall finds or creates the metric set and adds one call,
 * the response time and, when the call failed, one error. Sets for exit points the registry tracks
 * by name live in namedMetrics, keyed by name; all other exit points share one slot per type in
 * exitPointMetrics, indexed by the type's ordinal. Creating a set registers three ExitPointMetric
 * descriptors with the MetricCollector, and clear unregisters the per-type sets and empties the
 * array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointPolicyFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointTypeRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import java.util.Collections;
import org.apache.log4j.Logger;

public class TransactionExitMetrics implements DiagnosticSink
{
    /**
     * The logger name comes from this class's helper, applied directly to the chars without a
     * decodeBytes step.
     */
    private static final Logger logger = Logger.getLogger(decodeString("".toCharArray()));
    private MetricCollector metricGenerator;

    private final DiscoveryFilter registry;

    /**
     * Holds one slot per exit-point type, sized from the registry's type count, so each type's
     * ordinal must be below that count. Slots are stored under a lock on this array and read
     * without it.
     */
    private volatile ExitPointMetricSet[] exitPointMetrics = new ExitPointMetricSet[ExitPointTypeRegistry.getTypeCount()];
    /**
     * Keyed by exit-point name alone; publication goes through putIfAbsent so concurrent creators
     * agree on one set.
     */
    private ActiveRequestMap<String, ExitPointMetricSet> namedMetrics = new ActiveRequestMap<String, ExitPointMetricSet>();

    public TransactionExitMetrics(MetricCollector metricGenerator)
    {
        this.metricGenerator = metricGenerator;
        this.registry = ExitPointPolicyFactory.getInstance();
    }

    /**
     * The lookup may create and register metrics, which is why the collector exceptions are
     * declared; the recording step itself throws neither.
     */
    public void recordExitCall(TransactionExitPointType holdingType, String exitPointName, int ms, boolean error) throws MetricCollectionException, MetricDefinitionException {
        ExitPointMetricSet mutableHolder = getOrCreateMetrics(holdingType, exitPointName);
        recordMetrics(mutableHolder, ms, error);
    }

    /**
     * A failed call of 120 ms adds 1 to the call counter, 120 to the response time and 1 to the
     * error counter.
     */
    private void recordMetrics(ExitPointMetricSet metricSet, int responseTime, boolean withError)
    {
        metricSet.getCallCounter().addValue(1L);
        metricSet.getResponseTimeMetric().addValue(responseTime);
        if (withError)
        {
            metricSet.getErrorCounter().addValue(1L);
        }
    }

    private ExitPointMetricSet getOrCreateMetrics(TransactionExitPointType exitPointType, String exitPointName)
        throws MetricCollectionException, MetricDefinitionException
    {
        if(registry.isTrackedByName(exitPointType, exitPointName))
        {
            ExitPointMetricSet metricSet = namedMetrics.get(exitPointName);
            if (metricSet == null)
            {
                ExitPointMetricSet newMetrics = createMetrics(exitPointType, exitPointName);
                // If another thread published first, putIfAbsent returns that thread's set, and
                // this thread's new set is dropped so that every caller uses the set in the map.
                metricSet = namedMetrics.putIfAbsent(exitPointName, newMetrics); // try to publish new metrics to the map
                if (metricSet == null) // putIfAbsent succeeds
                {
                    metricSet = newMetrics; // so, use published metrics
                }
            }

            return metricSet;
        }
        else
        {
            // Every exit point of one type that is not tracked by name shares this slot, and the
            // set keeps the name passed by whichever call created it.
            int ordinal = exitPointType.ordinal();
            // The check runs first without the lock and the metrics are built outside it. The lock
            // guards only the second check and the store, so a thread that loses the race throws
            // its set away.
            if (exitPointMetrics[ordinal] == null)
            {
                ExitPointMetricSet newMetrics = createMetrics(exitPointType, exitPointName);
                synchronized (exitPointMetrics)
                {//synchronize and double check
                    if (exitPointMetrics[ordinal] == null)
                    {
                        exitPointMetrics[ordinal] = newMetrics;
                    }
                }
            }

            return exitPointMetrics[ordinal];

        }
    }

    /**
     * Builds three descriptors that differ only in counter type, each with value 0 and no name or
     * value name. The set also gets an ExitCallMetricSource with an empty call stack.
     */
    private ExitPointMetricSet createMetrics(TransactionExitPointType exitPointType, String exitPointName)
        throws MetricCollectionException, MetricDefinitionException
    {
        AggregatedMetric averageResponseTime =
            createAggregator(new ExitPointMetric(0L, null, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, exitPointType, exitPointName, null, false));

        AggregatedMetric cpm =  createAggregator(new ExitPointMetric(0L, null, BTPerformanceCounterType.CALLS_PER_MIN, exitPointType, exitPointName, null, false));

        AggregatedMetric epm = createAggregator(new ExitPointMetric(0L, null, BTPerformanceCounterType.ERRORS_PER_MIN, exitPointType, exitPointName, null, false));

        return new ExitPointMetricSet(averageResponseTime, cpm, epm,
                new ExitCallMetricSource(null, exitPointName, Collections.<ExitPointDescriptor>emptyList(), exitPointType, exitPointName, false));
    }

    private AggregatedMetric createAggregator(ExitPointMetric descriptor)
            throws MetricCollectionException, MetricDefinitionException {
        // The descriptor's toMetric supplies the spec, and the collector returns the aggregated
        // metric for it.
        return metricGenerator.getMetric(descriptor.toMetric());
    }

    public void clear()
    {
        // unregister all metrics currently registered with generator
        boolean checkFlag = AgentFlags.controlFlag;

        // Takes the same lock that guards slot stores. With controlFlag set, the loop stops after
        // the first slot, yet every slot is still nulled by the fill below.
        synchronized (exitPointMetrics)
        {
            for (ExitPointMetricSet set : exitPointMetrics)
            {
                if (set != null)
                {
                    set.unregister(metricGenerator);
                }
                if(checkFlag)
                {
                    break;
                }
            }
            CollectionUtils2.fill(exitPointMetrics, null);
        }
    }

    /**
     * Does nothing; this class keeps no buffered data.
     */
    public void flush()
    {
    }

    /**
     * Lets code in this package register a descriptor through a given instance's collector.
     */
    static AggregatedMetric aggregatorFor(TransactionExitMetrics metrics, ExitPointMetric descriptor)
            throws MetricCollectionException, MetricDefinitionException {
        return metrics.createAggregator(descriptor);
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, then interns the string.
     */
    static private String decodeString(char[] tab){
        char [] bytes = tab;
        for (int i = 0, len = bytes.length; i < len; i++) {
            switch (i % 5) {
            case 0: bytes[i] = (char) (bytes[i] ^ 82); break;
            case 1: bytes[i] = (char) (bytes[i] ^ 122); break;
            case 2: bytes[i] = (char) (bytes[i] ^ 114); break;
            case 3: bytes[i] = (char) (bytes[i] ^ 123); break;
            default: bytes[i] = (char) (bytes[i] ^ 116);
        }
    }
        return new String(bytes).intern();
    }
}
