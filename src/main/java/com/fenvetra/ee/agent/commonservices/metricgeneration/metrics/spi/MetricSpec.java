/*
 * Describes a metric by its name and four types: how its values within an interval are aggregated,
 * and how the controller rolls it up over time and across nodes and fills minutes without values.
 * Identity rests on the name alone, through equals and hashCode, so specs work as map keys that
 * merge every spec with the same name.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * What a metric is: its name, how its values within an interval are aggregated, how the controller rolls it up
 * over time and across a tier's nodes, and how it fills minutes without values. Metrics are told apart by name.
 */
public class MetricSpec {

    private final String name;
    private final MetricAggregatorType aggregatorType;
    private final MetricTimeRollupType timeRollupType;
    private final MetricClusterRollupType clusterRollupType;
    private final MetricHoleHandlingType holeHandlingType;

    public MetricSpec(String name, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                      MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType) {
        this.name = name;
        this.aggregatorType = aggregatorType;
        this.timeRollupType = timeRollupType;
        this.clusterRollupType = clusterRollupType;
        this.holeHandlingType = holeHandlingType;
    }

    public String getName() {
        return name;
    }

    public MetricAggregatorType getAggregatorType() {
        return aggregatorType;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public MetricHoleHandlingType getHoleHandlingType() {
        return holeHandlingType;
    }

    @Override
    public boolean equals(Object o) {
        // Only the name counts, so two specs that differ in their types are equal and a map keyed
        // by spec keeps one entry per name. A spec with a null name is equal to nothing, not even
        // itself, so it can't be found again in such a map.
        return o instanceof MetricSpec && name != null && name.equals(((MetricSpec) o).name);
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing the name only; a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name + "[" + aggregatorType + "," + timeRollupType + "," + clusterRollupType + "]";
    }
}
