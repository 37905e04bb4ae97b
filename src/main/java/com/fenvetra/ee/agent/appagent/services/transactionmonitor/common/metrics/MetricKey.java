/*
 * Identifies one counter of one item and derives that counter's spec path from the metric root,
 * the item's name, its id and the counter's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.proto.MetricConstants;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;

/**
 * A counter of one monitored item: the item's metric name and id, and the kind of counter.
 */
public class MetricKey {

    private final BTPerformanceCounterType counterType;
    private final String name;
    private final long id;

    public MetricKey(BTPerformanceCounterType counterType, String name, long id) {
        this.counterType = counterType;
        this.name = name;
        this.id = id;
    }

    /**
     * For name X, id 7 and CALLS_PER_MIN, the nodes X and 7 are appended under the root, then the
     * separator and CALLS_PER_MIN follow, and the factory makes that path a SUM spec.
     */
    public MetricSpec createSpec() {
        MetricNode node = new MetricNode(MetricConstants.ROOT).append(name).append(String.valueOf(id));
        return MetricFactory.create(node.getPath() + MetricNode.SEPARATOR + MetricKeys.nameOf(counterType), counterType);
    }

    @Override
    public String toString() {
        // Joins the name, the id and the counter with the separator but leaves out the root, so
        // the result is not the metric path.
        return name + MetricNode.SEPARATOR + id + MetricNode.SEPARATOR + counterType;
    }
}
