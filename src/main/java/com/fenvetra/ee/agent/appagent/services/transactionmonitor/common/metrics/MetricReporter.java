/*
 * MetricReporter writes counter updates into a business transaction's metrics and into the node's
 * own exit-call metrics. Each transaction update looks up the aggregated metric for a
 * PooledMetricValue, adds the delta (through addValueWithFlush for errors), and then recycles the
 * value. Collection and definition failures are logged as warnings and never rethrown.
 * reportMetric acquires a PooledExitCallMetric for an exit call and hands it to report, which
 * picks the error path or the normal one. addExitCallMetric skips the transaction and records
 * time, call and error counts through the monitor's MetricsRecorder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.proto.MetricNode;
import org.apache.log4j.Logger;

import java.util.List;

public class MetricReporter {
    /**
     * The logger name is built by this class's own helpers.
     */
    private static final Logger logger = Logger.getLogger(decodeString(decodeBytes("")));
    
    /**
     * The delta that incrementByOne passes to addToCounter.
     */
    public static final int DEFAULT_DELTA = 1;
    /**
     * Warning prefixes: index 0 is for definition failures and index 1 for collection failures.
     */
    static private final String[] strings = decodeStrings(new String[]{"",
                                                                    ""});
    
    public MetricReporter()
    {
    }
        
    public void increment(BusinessTransaction2 transaction, PooledMetricValue metricValue)
    {
        try {
            // Always adds 1, whatever the metric value holds.
            transaction.getMetrics().getMetric(metricValue).addValue(1L);
            // recycle runs only after the lookup and the add succeed, so a value whose update
            // threw is not recycled.
            metricValue.recycle();
        } catch (MetricCollectionException ex) {
            logger.warn(strings[1] + metricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + metricValue.toString() + "", ex);
        }
    }

    public void incrementByOne(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue)
    {
        // Equivalent to addToCounter with a delta of 1.
        addToCounter(transaction, pooledMetricValue, DEFAULT_DELTA);
    }

    public void addToCounter(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue, int delta)
    {
        try{
            // Same steps as the long overload: look up, add, then recycle.
            transaction.getMetrics().getMetric(pooledMetricValue).addValue(delta);
            pooledMetricValue.recycle();
        }catch (MetricCollectionException ex) {
            logger.warn(strings[1] + pooledMetricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + pooledMetricValue.toString() + "", ex);
        }
    }

    /**
     * This long overload is the one report uses for calls that did not fail.
     */
    public void addToCounter(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue, long delta){
        try{
            transaction.getMetrics().getMetric(pooledMetricValue).addValue(delta);
            pooledMetricValue.recycle();
        }catch (MetricCollectionException ex) {
            logger.warn(strings[1] + pooledMetricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + pooledMetricValue.toString() + "", ex);
        }
    }

    public void addErrorCounter(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue, long delta){
        try{
            // Differs from addToCounter only by calling addValueWithFlush with its flag set to
            // true.
            transaction.getMetrics().getMetric(pooledMetricValue).addValueWithFlush(delta, true);
            pooledMetricValue.recycle();
        }catch (MetricCollectionException ex) {
            logger.warn(strings[1] + pooledMetricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + pooledMetricValue.toString() + "", ex);
        }
    }

    public void addErrorCounter(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue, int delta){
        try{
            // The int counterpart of the error overload above, with the same lookup, flush flag
            // and recycle steps.
            transaction.getMetrics().getMetric(pooledMetricValue).addValueWithFlush(delta, true);
            pooledMetricValue.recycle();
        }catch (MetricCollectionException ex) {
            logger.warn(strings[1] + pooledMetricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + pooledMetricValue.toString() + "", ex);
        }
    }

    /**
     * Reports a custom metric of an exit point (an info-point metric definition on a custom exit point) under the
     * transaction's exit call to the named backend. A value of a call that failed is sent with the next flush.
     */
    public void reportMetric(BusinessTransaction2 transaction, TransactionExitPointType exitPointType, List<ExitPointDescriptor> callStack,
                             String target, String metricName, BTPerformanceCounterType counterType, long value, long exitPointId, boolean error) {
        // The timestamp is the current wall-clock time in milliseconds, and the exit-point id is
        // passed as its decimal text, so 7 becomes "7".
        report(transaction, PooledExitCallMetric.acquire(System.currentTimeMillis(), counterType, callStack, exitPointType, target,
                metricName, false, String.valueOf(exitPointId), false), value, error);
    }

    /** As above, for an exit call whose backend is known by its call data rather than by name. */
    public void reportMetric(BusinessTransaction2 transaction, TransactionExitPointType exitPointType, List<ExitPointDescriptor> callStack,
                             ExitCallInfo exitCallInfo, String metricName, BTPerformanceCounterType counterType, long value, long exitPointId, boolean error) {
        // acquireWithInfo takes the ExitCallInfo where the other overload takes a target name; all
        // other arguments are the same.
        report(transaction, PooledExitCallMetric.acquireWithInfo(System.currentTimeMillis(), counterType, callStack, exitPointType,
                exitCallInfo, metricName, false, String.valueOf(exitPointId), false), value, error);
    }

    /**
     * Counts a call to a backend in the node's own exit-call metrics (under the node's component): its time, the call
     * and, when it failed, the error.
     */
    public void addExitCallMetric(TransactionExitPointType exitPointType, String exitPointName, int timeTaken, boolean error) {
        MetricsRecorder recorder = TransactionMonitorService3.getTransactionMonitor().getMetricsRecorder();
        // Nothing is recorded when the transaction monitor has no recorder.
        if (recorder == null) {
            return;
        }
        // The name joins the exit-point type key, the node separator and the exit-point name; a
        // key K and the name db1 give K + SEPARATOR + "db1".
        String name = ConfigKeys.keyFor(exitPointType, exitPointType) + MetricNode.SEPARATOR + exitPointName;
        long componentId = TransactionMonitorService3.getComponentId();
        // All three metrics share this name and component. Response time receives timeTaken, calls
        // receive 1, and errors receive 1 only when the call failed.
        add(recorder.createMetric(name, componentId, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), timeTaken);
        add(recorder.createMetric(name, componentId, BTPerformanceCounterType.CALLS_PER_MIN), 1);
        if (error) {
            add(recorder.createMetric(name, componentId, BTPerformanceCounterType.ERRORS_PER_MIN), 1);
        }
    }

    /**
     * createMetric may return null, and such a metric is skipped so no exception is thrown.
     */
    private static void add(AggregatedMetric metric, long value) {
        if (metric != null) {
            metric.addValue(value);
        }
    }

    /**
     * Failed calls go through addErrorCounter and all others through addToCounter; both recycle
     * the metric only on success.
     */
    private void report(BusinessTransaction2 transaction, PooledMetricValue metric, long value, boolean error) {
        if (error) {
            addErrorCounter(transaction, metric, value);
        } else {
            addToCounter(transaction, metric, value);
        }
    }

    /**
     * Runs each entry through decodeBytes and then decodeString, keeping the order.
     */
    static private String[] decodeStrings(String[] encoded){
        String[] strings = new String[encoded.length];
        for(int i =0; i < encoded.length;i++)
        {
                strings[i] = decodeString(decodeBytes(encoded[i]));
        }
        return strings;
    }

    /**
     * A one-char input gets an extra XOR with 84 on that char; other inputs pass through
     * unchanged.
     */
    static private char [] decodeBytes(String bytestring){
        char[] sarray = bytestring.toCharArray();
        if(sarray.length == 1)
        sarray[0] ^= 84;
        return sarray;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, then interns the string.
     */
    static private String decodeString(char[] tab){
        char [] bytes = tab;
        for (int i = 0, len = bytes.length; i < len; i++) {
            switch (i % 5) {
            case 0: bytes[i] = (char) (bytes[i] ^ 33); break;
            case 1: bytes[i] = (char) (bytes[i] ^ 49); break;
            case 2: bytes[i] = (char) (bytes[i] ^ 55); break;
            case 3: bytes[i] = (char) (bytes[i] ^ 82); break;
            default: bytes[i] = (char) (bytes[i] ^ 84);
        }
    }
        return new String(bytes).intern();
    }
}
