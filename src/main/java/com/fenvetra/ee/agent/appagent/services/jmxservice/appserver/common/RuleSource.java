/*
 * Builds metric paths from a category node plus an optional key, and turns each JMX reading into a
 * value on an agent metric. Both public reporting paths, one by a ready MetricDefinition and one
 * by a node and the rule, end in report. It creates the metric in the AgentContext2 with the
 * rule's aggregator, time rollup, cluster rollup and hole handling types, then adds the value.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;

/**
 * Reports the app-server MBean readings to the agent's metrics, each with the aggregation its rule asks for.
 */
public class RuleSource implements NodeRegistry {

    private final AgentContext2 agentContext;

    public RuleSource(AgentContext2 agentContext) {
        this.agentContext = agentContext;
    }

    /**
     * The node is the category, with keyName appended when it is not null; metricName then names
     * the metric under that node.
     */
    public MetricDefinition getMetricDefinition(String category, String keyName, String metricName,
                                                JmxMetricDefinition definition) {
        MetricNode node = new MetricNode(category);
        if (keyName != null) {
            node.append(keyName);
        }
        return new MetricDefinition(node, metricName);
    }

    public void reportMetric(MetricDefinition metric, JmxMetricDefinition definition, long value)
            throws MetricCollectionException {
        report(metric.getPath(), definition, value);
    }

    public MetricNode createNode(String parentPath, String segment, String metricName, JmxMetricDefinition definition) {
        MetricNode node = new MetricNode(parentPath);
        if (segment != null) {
            node.append(segment);
        }
        return node;
    }

    public void recordValue(MetricNode node, JmxMetricDefinition definition, long value) throws MetricCollectionException {
        // The metric name comes from the rule itself, not from a caller's argument.
        report(new MetricDefinition(node, definition.getMetricName()).getPath(), definition, value);
    }

    public void removeDefinition(JmxMetricDefinition definition) {
        definition.clearMetricAttributes();
        definition.clearObservers();
    }

    /**
     * A MetricCollectionException passes through unchanged; any other exception is wrapped with
     * the metric path in its message, so callers only ever see MetricCollectionException.
     */
    private void report(String name, JmxMetricDefinition definition, long value) throws MetricCollectionException {
        try {
            agentContext.createMetric(name, definition.getMetricAggregatorType(), definition.getMetricTimeRollupType(),
                    definition.getMetricClusterRollupType(), definition.getMetricHoleHandlingType()).addValue(value);
        } catch (MetricCollectionException e) {
            throw e;
        } catch (Exception e) {
            throw new MetricCollectionException("cannot report " + name + ": " + e.getMessage(), e);
        }
    }
}
