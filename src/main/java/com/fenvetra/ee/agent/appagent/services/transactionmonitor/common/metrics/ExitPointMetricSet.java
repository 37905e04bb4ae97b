/*
 * Groups the response time, call and error metrics of one exit point, plus an optional nanosecond
 * response time, and records call batches into them. The metrics are whatever was passed in, local
 * aggregators or collector metrics. report moves the values held by local ones into the
 * collector's metrics of the same spec, and unregister clears them all.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * The metrics of the calls to one exit point: average response time, calls and errors per minute, and the response
 * time in nanoseconds when the calls are timed that finely.
 */
public class ExitPointMetricSet {

    private final AggregatedMetric responseTime;
    private final AggregatedMetric calls;
    private final AggregatedMetric errors;
    private final ExitCallMetricSource source;
    /**
     * Optional and set after construction; null means there is no nanosecond metric, and volatile
     * lets recording threads see it once it is set.
     */
    private volatile AggregatedMetric nanosResponseTime;

    public ExitPointMetricSet(AggregatedMetric responseTime, AggregatedMetric calls, AggregatedMetric errors,
                              ExitCallMetricSource source) {
        this.responseTime = responseTime;
        this.calls = calls;
        this.errors = errors;
        this.source = source;
    }

    public AggregatedMetric getResponseTimeMetric() {
        return responseTime;
    }

    public AggregatedMetric getCallCounter() {
        return calls;
    }

    public AggregatedMetric getErrorCounter() {
        return errors;
    }

    public AggregatedMetric getNanosResponseTime() {
        return nanosResponseTime;
    }

    public void setNanosResponseTime(AggregatedMetric nanosResponseTime) {
        this.nanosResponseTime = nanosResponseTime;
    }

    /**
     * Records a batch of calls: their count and errors, and when timed their total, smallest and largest time
     * (in nanoseconds when {@code nanos}, else milliseconds).
     */
    public void recordCall(boolean timed, long total, int count, int errorCount, boolean nanos, long min, long max) {
        // The call count is added even when count is 0 or the batch is untimed.
        calls.addValue(count);
        // Errors are added only when positive, so a batch without errors adds nothing to the error
        // metric.
        if (errorCount > 0) {
            errors.addValue(errorCount);
        }
        if (timed && count > 0) {
            // Converts nanoseconds to milliseconds by integer division: total 3,500,000, min
            // 1,200,000 and max 2,300,000 over 2 calls reach the millisecond metric as 3, 1 and 2,
            // with count 2.
            long divisor = nanos ? 1000000L : 1L;
            responseTime.addAggregate(min / divisor, max / divisor, total / divisor, count);
            // Read once into a local, so a concurrent setNanosResponseTime cannot change the
            // metric between the null check and its use; it receives the undivided nanosecond
            // values.
            AggregatedMetric fine = nanosResponseTime;
            if (nanos && fine != null) {
                fine.addAggregate(min, max, total, count);
            }
        }
    }

    /** Hands what was aggregated locally (before the metrics were registered) to the collector. */
    public void report(MetricCollector collector) {
        for (AggregatedMetric metric : new AggregatedMetric[] {responseTime, calls, errors, nanosResponseTime}) {
            // Only local aggregators holding values are handed over; collector metrics, and a null
            // nanosecond metric, fail the instanceof test and are skipped.
            if (metric instanceof com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator
                    && metric.getCount() > 0) {
                try {
                    AggregatedMetric target = collector.getMetric(
                            ((com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator) metric).getSpec());
                    // If the collector returns this very instance there is nothing to move.
                    // Otherwise the local values are added to the collector's metric and the local
                    // one is reset, so they are not added twice.
                    if (target != metric) {
                        RawMetricValue value = metric.getCurrentValue();
                        target.addAggregate(value.getMin(), value.getMax(), value.getSum(), value.getCount());
                        metric.reset();
                    }
                } catch (Exception e) {
                    // The first failure ends the whole pass: this metric and the remaining ones
                    // keep their values for the next report.
                    return;
                }
            }
        }
    }

    /** The exit point is gone: its metrics stop aggregating. */
    public void unregister(MetricCollector collector) {
        for (AggregatedMetric metric : new AggregatedMetric[] {responseTime, calls, errors, nanosResponseTime}) {
            if (metric != null) {
                metric.clear();
            }
        }
    }
}
