/*
 * Maps one MBean attribute to a metric: the attribute name, fieldName and getterChain strings, and
 * the metric name with its aggregator, cluster rollup, time rollup and hole handling. Unlike
 * RawMetricIdentifier, these settings are plain strings, so nothing here checks them against the
 * constants enums.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class JMXAttributeDefinition {

    private String fieldName;
    private String getterChain;
    private String mbeanAttributeName;
    private String metricAggregatorType;
    private String metricClusterRollupType;
    private String metricHoleHandlingType;
    private String metricName;
    private String metricTimeRollupType;

    public String getFieldName() {
        return fieldName;
    }

    public String getGetterChain() {
        return getterChain;
    }

    public String getMbeanAttributeName() {
        return mbeanAttributeName;
    }

    public String getMetricAggregatorType() {
        return metricAggregatorType;
    }

    public String getMetricClusterRollupType() {
        return metricClusterRollupType;
    }

    public String getMetricHoleHandlingType() {
        return metricHoleHandlingType;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricTimeRollupType() {
        return metricTimeRollupType;
    }
}
