/*
 * Checks the metric aggregator end to end: values reported through its collector are grouped per
 * spec, and closing an interval publishes one snapshot of the aggregates to the sink. AVERAGE
 * keeps value, count, min and max; SUM keeps the total; OBSERVATION keeps the last value; the
 * ever-increasing observation is sent as the change since the previous interval. A spec with no
 * values in an interval is left out, and an interval with no values publishes nothing. The second
 * test checks that an empty name is refused, and so is a new metric past the configured limit.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.SkewResult;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.Aggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSnapshot;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricSpecException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLimitReachedException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.LoggerAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class MetricAggregatorTest {

    /**
     * Every spec here uses REGULAR_COUNTER hole handling; only the name, the aggregation type and
     * the two rollups vary.
     */
    private static MetricSpec spec(String name, MetricAggregatorType type, MetricTimeRollupType time,
                                   MetricClusterRollupType cluster) {
        return new MetricSpec(name, type, time, cluster, MetricHoleHandlingType.REGULAR_COUNTER);
    }

    @Test
    void intervalsAggregateByTypeAndCarryTheirRollups() throws Exception {
        final List<MetricSnapshot> published = new ArrayList<MetricSnapshot>();
        MetricSink sink = new MetricSink() {
            public void initialize(MetricsData data) {
                // The report interval given to the constructor reaches the sink as 60000 ms.
                assertEquals(60000, data.getReportIntervalMillis());
            }

            public void publish(List<AggregatedMetric> metrics, Aggregator aggregation) {
                published.add(aggregation.getSnapshot());
            }

            public boolean isEnabled() {
                return true;
            }
        };
        // The sink records every snapshot it is handed, in order, so published.get(n) is the n-th
        // closed interval that had values.
        MetricAggregator aggregator = new MetricAggregator(60, 3, 60000, new LoggerAdapter(Logger.getLogger("t")),
                new SkewHandler() {
                    public SkewResult currentSkew() {
                        return new SkewResult(true, true, 1000L);
                    }
                }, sink, null, false);
        MetricCollector metrics = aggregator.getReporter();
        MetricSpec avg = spec("avg", MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL);
        MetricSpec sum = spec("sum", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE);
        MetricSpec obs = spec("obs", MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT, MetricClusterRollupType.COLLECTIVE);
        MetricSpec counter = spec("counter", MetricAggregatorType.OBSERVATION_FOREVERINCREASING, MetricTimeRollupType.SUM,
                MetricClusterRollupType.COLLECTIVE);
        // avg, sum and obs each receive 10, 20 and 33, in that order.
        for (long v : new long[]{10, 20, 33}) {
            metrics.getMetric(avg).addValue(v);
            metrics.getMetric(sum).addValue(v);
            metrics.getMetric(obs).addValue(v);
        }
        metrics.getMetric(counter).addValue(100);
        // Asking twice for the same spec returns the same metric object, so values added through
        // separate calls are aggregated together.
        assertSame(metrics.getMetric(avg), metrics.getMetric(avg));

        // Closing at 185000 ms publishes the first snapshot, whose timestamp is asserted as
        // 120000.
        aggregator.closeInterval(3 * 60000L + 5000L);
        MetricSnapshot first = published.get(0);
        assertEquals(2 * 60000L, first.getTimestamp());
        RawMetricValue a = first.getValues().get(avg);
        // The average is 63 / 3 = 21, with count 3, min 10 and max 33.
        assertEquals(21L, a.getValue());
        assertEquals(3L, a.getCount());
        assertEquals(10L, a.getMin());
        assertEquals(33L, a.getMax());
        // SUM gives 10 + 20 + 33 = 63, OBSERVATION gives the last value 33, and the counter's
        // first value 100 is sent as it is.
        assertEquals(63L, first.getValues().get(sum).getValue());
        assertEquals(33L, first.getValues().get(obs).getValue());
        assertEquals(100L, first.getValues().get(counter).getValue());
        // Each spec sent keeps the time and cluster rollups it was requested with.
        for (MetricSpec sent : first.getValues().keySet()) {
            if (sent.getName().equals("avg")) {
                assertEquals(MetricTimeRollupType.AVERAGE, sent.getTimeRollupType());
                assertEquals(MetricClusterRollupType.INDIVIDUAL, sent.getClusterRollupType());
            }
        }

        // The counter goes from 100 to 130, so the second snapshot sends the difference, 30, while
        // sum sends only this interval's 5.
        metrics.getMetric(counter).addValue(130);
        metrics.getMetric(sum).addValue(5);
        aggregator.closeInterval(4 * 60000L + 5000L);
        MetricSnapshot second = published.get(1);
        assertEquals(30L, second.getValues().get(counter).getValue());
        assertEquals(5L, second.getValues().get(sum).getValue());
        // avg received no value in this interval, so it is absent from the snapshot rather than
        // sent as zero.
        assertNull(second.getValues().get(avg));

        // No values were added since the last close, so no third snapshot is published.
        aggregator.closeInterval(5 * 60000L + 5000L);
        assertEquals(2, published.size());
    }

    @Test
    void badSpecsAndTheLimitAreRefused() throws Exception {
        MetricSink sink = new MetricSink() {
            public void initialize(MetricsData data) {
            }

            public void publish(List<AggregatedMetric> metrics, Aggregator aggregation) {
            }

            public boolean isEnabled() {
                return false;
            }
        };
        // A null skew handler and a disabled sink; only the collector's refusals are checked.
        MetricAggregator aggregator = new MetricAggregator(60, 3, 60000, new LoggerAdapter(Logger.getLogger("t")),
                null, sink, null, false);
        MetricCollector metrics = aggregator.getReporter();
        // A spec with an empty name is invalid and is refused when the metric is requested.
        assertThrows(InvalidMetricSpecException.class, () -> metrics.getMetric(
                spec("", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE)));
        // With the limit set to 1 through the config change, one distinct metric is allowed and a
        // second new one is refused.
        aggregator.onConfigChange("limit", "1");
        metrics.getMetric(spec("one", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE));
        assertThrows(MetricLimitReachedException.class, () -> metrics.getMetric(
                spec("two", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE)));
    }
}
