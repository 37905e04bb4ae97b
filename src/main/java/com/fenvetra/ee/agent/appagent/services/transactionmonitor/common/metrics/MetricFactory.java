/*
 * Builds the MetricSpec a counter is reported with in two steps: the counter type is first mapped
 * to an aggregator type, and the private create then derives the time rollup and hole handling
 * from that aggregator. Business-transaction counters are mapped by getAggregatorType and
 * information-point counters by the switch in their own overload. Both paths end in the same
 * private create, so every spec made here is rolled up individually per node.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * Makes the spec of a counter's metric: averages roll up as averages, counts as rate counters, sizes as the last value.
 */
public final class MetricFactory {

    private MetricFactory() {
    }

    /**
     * The path is used as given; the counter's name is not appended to it here.
     */
    public static MetricSpec create(String path, BTPerformanceCounterType counterType) {
        return create(path, getAggregatorType(counterType));
    }

    /**
     * Uses the node's full path, so a caller that wants the counter's own segment must already
     * have appended it to the node.
     */
    public static MetricSpec create(MetricNode node, BTPerformanceCounterType counterType) {
        return create(node.getPath(), counterType);
    }

    /**
     * Only the two averaged counters keep AVERAGE, and every other information-point counter
     * becomes SUM; for example CALLS_PER_MIN gives a SUM spec with RATE_COUNTER hole handling.
     */
    public static MetricSpec create(String path, InfoPointPerformanceCounterType counterType) {
        switch (counterType) {
            case AVERAGE_RESPONSE_TIME:
            case AVERAGE_CPU_USED:
                return create(path, MetricAggregatorType.AVERAGE);
            default:
                return create(path, MetricAggregatorType.SUM);
        }
    }

    /**
     * Counter types not listed here, such as response times, fall through to AVERAGE, so a newly
     * added counter type is averaged unless it is put into one of these lists.
     */
    public static MetricAggregatorType getAggregatorType(BTPerformanceCounterType counterType) {
        switch (counterType) {
            case CALLS_PER_MIN:
            case ERRORS_PER_MIN:
            case CUSTOM_SUM:
            case DISK_BYTES_READ:
            case DISK_BYTES_WRITTEN:
            case NETWORK_BYTES_READ:
            case NETWORK_BYTES_WRITTEN:
            case HOTSPOT_CALLCOUNT:
            case HOTSPOT_SNAP_COUNT:
            case HOTSPOT_SNAP_DROP_COUNT:
            case HOTSPOT_SNAP_SENT_COUNT:
                return MetricAggregatorType.SUM;
            case COLLECTION_SIZE:
            case DEEP_SIZE:
            case SHALLOW_SIZE:
            case GROWTH_FACTOR:
            case INSTANCE_COUNT:
                return MetricAggregatorType.OBSERVATION;
            default:
                return MetricAggregatorType.AVERAGE;
        }
    }

    /**
     * For example, SUM gives time rollup SUM with RATE_COUNTER, AVERAGE gives AVERAGE with
     * REGULAR_COUNTER, and OBSERVATION or any other aggregator gives CURRENT with REGULAR_COUNTER.
     */
    private static MetricSpec create(String path, MetricAggregatorType aggregatorType) {
        MetricTimeRollupType timeRollup;
        // REGULAR_COUNTER is the default; only the SUM case overrides it.
        MetricHoleHandlingType holeHandling = MetricHoleHandlingType.REGULAR_COUNTER;
        switch (aggregatorType) {
            case SUM:
                timeRollup = MetricTimeRollupType.SUM;
                holeHandling = MetricHoleHandlingType.RATE_COUNTER;
                break;
            case AVERAGE:
                timeRollup = MetricTimeRollupType.AVERAGE;
                break;
            default:
                timeRollup = MetricTimeRollupType.CURRENT;
                break;
        }
        return new MetricSpec(path, aggregatorType, timeRollup, MetricClusterRollupType.INDIVIDUAL, holeHandling);
    }
}
