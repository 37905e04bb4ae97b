/*
 * Pairs each lookup with a report call: getMetricDefinition gives the metric that reportMetric
 * takes, and createNode gives the node that recordValue takes. Each call also carries the
 * JmxMetricDefinition of its rule, which removeDefinition later forgets.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;

/**
 * Where the app-server MBean pollers report: the metric each MBean attribute reading goes to.
 */
public interface NodeRegistry {

    /** @return the metric of a rule's attribute for one MBean: category, then the MBean's key name, then the metric. */
    MetricDefinition getMetricDefinition(String category, String keyName, String metricName, JmxMetricDefinition definition);

    /**
     * A failure is thrown as MetricCollectionException for the caller to handle.
     */
    void reportMetric(MetricDefinition metric, JmxMetricDefinition definition, long value) throws MetricCollectionException;

    /** @return the node of a value found under the parent path (a statistics tree), named by its segment. */
    MetricNode createNode(String parentPath, String segment, String metricName, JmxMetricDefinition definition);

    void recordValue(MetricNode node, JmxMetricDefinition definition, long value) throws MetricCollectionException;

    /** Forgets what was kept for a definition whose rule is gone. */
    void removeDefinition(JmxMetricDefinition definition);
}
