/*
 * Turns each cross-application call into one to four duration samples, each added to its own
 * aggregated metric keyed by the full set of call attributes. recordCallMetrics picks which metric
 * types apply from the call type and from whether a downstream business transaction name is known.
 * recordMetric then looks up the aggregator for each key, or creates it through the collector, and
 * caches it in a shared map until clear() drops them all. Exceptions while recording are logged
 * rather than thrown to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

/**
 * Records cross-app call metrics
 */
public class CrossAppMetricsRecorder implements DiagnosticSink {

    private static final Logger LOGGER;
    /**
     * Source of the underlying metric objects; it is consulted only the first time a key is seen
     * after construction or after clear().
     */
    private final MetricCollector metricsFactory;
    /**
     * Maps each composite key to its aggregator, so repeated calls with the same attributes add to
     * one metric instead of asking the collector each time.
     */
    private final ActiveRequestMap<CrossAppMetricKey, AggregatedMetric> aggregators = new ActiveRequestMap<CrossAppMetricKey, AggregatedMetric>();

    /**
     * Format string for the error log; the caught exception is its single argument.
     */
    private static final String errorFormat = decode(prepare(""));

    static {
        LOGGER = Logger.getLogger(decode(prepare("")));
    }

    CrossAppMetricsRecorder(MetricCollector metricCollector) {
        this.metricsFactory = metricCollector;
    }

    /**
     * Drops every cached aggregator, so later calls fetch fresh ones from the collector.
     */
    public void clear() {
        this.aggregators.clear();
    }

    /**
     * Does nothing; the only state this recorder keeps is the aggregator cache.
     */
    public void finish() {
    }

    /**
     * A SYNC call with a downstream BT name yields two samples (component summary and sync
     * downstream). An ASYNC call with one yields four, an ASYNC call without one yields three, and
     * a SYNC call without one yields only the component summary. The component summary passes null
     * for remote tier name and downstream BT, so calls differing only in those fields share one
     * summary metric.
     */
    public void recordCallMetrics(String tierName,
                                  String appName,
                                  TransactionExitPointType exitPointType,
                                  String exitPointName,
                                  BTPerformanceCounterType btPerfCounter,
                                  String remoteAppName,
                                  String remoteTierName,
                                  String remoteTierId,
                                  String downstreamBTName,
                                  CrossAppBreadCrumb.CallType callType,
                                  long durationMillis) {
        // component summary
        recordMetric(tierName, appName, exitPointType, exitPointName, btPerfCounter,
                remoteAppName, null, remoteTierId, null,
                CrossAppDownstreamPerformanceCounterKey.MetricType.APP_SUMMARY_FOR_COMPONENT,
                durationMillis, callType);

        // The cross-app summary nulls every remote field, which folds all async targets of this
        // exit point into one metric.
        if (callType == CrossAppBreadCrumb.CallType.ASYNC) {
            // cross-app summary for async calls
            recordMetric(tierName, appName, exitPointType, exitPointName, btPerfCounter,
                    null, null, null, null,
                    CrossAppDownstreamPerformanceCounterKey.MetricType.APP_SUMMARY_CROSS_APP,
                    durationMillis, callType);


            // upstream BT metric for async calls
            recordMetric(tierName, appName, exitPointType, exitPointName, btPerfCounter,
                    remoteAppName, remoteTierName, remoteTierId, null,
                    CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_UPSTREAM_BT_ASYNC,
                    durationMillis, callType);
        }

        // Any call type other than SYNC, ASYNC included, is recorded under the async downstream
        // metric type.
        if (downstreamBTName != null) {
            // downstream BT metric, sync or async
            recordMetric(tierName, appName, exitPointType, exitPointName, btPerfCounter,
                    remoteAppName, remoteTierName, remoteTierId, downstreamBTName,
                    callType == CrossAppBreadCrumb.CallType.SYNC ? CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_DOWNSTREAM_BT_SYNC : CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC,
                    durationMillis, callType);

        }
    }

    /**
     * The key includes both metric type and call type, so identical attributes recorded under
     * different types stay separate.
     */
    private void recordMetric(String tierName,
                              String appName,
                              TransactionExitPointType exitPointType,
                              String exitPointName,
                              BTPerformanceCounterType btPerfCounter,
                              String remoteAppName,
                              String remoteTierName,
                              String remoteTierId,
                              String downstreamBTName,
                              CrossAppDownstreamPerformanceCounterKey.MetricType metricType,
                              long durationMillis,
                              CrossAppBreadCrumb.CallType callType) {
        // Each recordMetric call has its own try block, so a failure for one metric type does not
        // stop the remaining types for the same call.
        try {
            CrossAppMetricKey compositeKey = new CrossAppMetricKey(tierName, appName, exitPointType, exitPointName, btPerfCounter, remoteAppName, remoteTierName, remoteTierId, downstreamBTName, metricType, callType);
            AggregatedMetric metric = aggregators.get(compositeKey);
            // Two threads can both miss here and both create a metric; putIfAbsent returns the one
            // already stored, and adopting it keeps every sample for a key in a single aggregator.
            if (metric == null) {
                metric = metricsFactory.getMetric(compositeKey.createMetric());
                AggregatedMetric justCreatedMetric = aggregators.putIfAbsent(compositeKey, metric);
                if (justCreatedMetric != null) {
                    metric = justCreatedMetric;
                }
            }
            metric.addValueWithFlush(durationMillis, true);
        } catch (Exception e) {
            LOGGER.error(String.format(errorFormat, e), e);
        }

    }

    /**
     * A single-character input gets one extra XOR on that character before decode; empty or longer
     * input passes through unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    /**
     * Transforms the array in place by XORing each character with one of five keys chosen by its
     * position modulo 5, then interns the result.
     */
    private static String decode(char[] chars) {
        int i = chars.length;
        for (int j = 0; j < i; j++) {
            char ch = chars[j];
            switch (j % 5) {
                case 0:
                    ch = (char) (ch ^ 0x37);
                    break;
                case 1:
                    ch = (char) (ch ^ 0x1e);
                    break;
                case 2:
                    ch = (char) (ch ^ 0x32);
                    break;
                case 3:
                    ch = (char) (ch ^ 0x3f);
                    break;
                case 4:
                    ch = (char) (ch ^ 0x75);
                    break;
            }
            chars[j] = ch;
        }
        return new String(chars).intern();
    }
}
