/*
 * Builds the metric spec for one performance counter of one service endpoint, from the endpoint id
 * and the counter kind fixed at construction; each build() call makes a new spec.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.proto.MetricNode;

/**
 * The metric of one performance counter of a service endpoint: the endpoint's id and the counter's name under the
 * service endpoints' root, rolled up as the counter's kind is.
 */
public class EndpointMetricNameBuilder {

    /**
     * Top segment of every endpoint metric path.
     */
    private static final String ROOT = "Service Endpoints";

    private final long endpointId;
    private final BTPerformanceCounterType counterType;

    public EndpointMetricNameBuilder(long endpointId, BTPerformanceCounterType counterType) {
        this.endpointId = endpointId;
        this.counterType = counterType;
    }

    public MetricSpec build() {
        // The path is the root, the endpoint id, then the counter's name from MetricKeys.nameOf,
        // joined by MetricNode.SEPARATOR. Endpoint 42 with kind CALLS_PER_MIN gives "Service
        // Endpoints", "42" and that kind's name as its three segments.
        return MetricFactory.create(ROOT + MetricNode.SEPARATOR + endpointId + MetricNode.SEPARATOR
                + MetricKeys.nameOf(counterType), counterType);
    }
}
