package com.fenvetra.ee.agent.commonservices.metricgeneration;

import java.util.Observer;

/**
 * Collects values for the agent's metrics; it is told {@link MetricGenerationEvent#REFRESH} when its metrics must
 * be made again.
 */
public interface MetricCollector extends Observer {
}
