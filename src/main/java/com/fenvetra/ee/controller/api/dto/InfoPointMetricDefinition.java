/*
 * Defines one info point metric: the name and metricId it is reported under, how its values roll
 * up over time, and the MethodInvocationDataGathererConfig that gathers its value from the method
 * invocation. All fields are read through getters only.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class InfoPointMetricDefinition {

    private MethodInvocationDataGathererConfig methodDataGathererConfig;
    private long metricId;
    private MetricTimeRollupType metricTimeRollupType;
    private String name;

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public long getMetricId() {
        return metricId;
    }

    public MetricTimeRollupType getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public String getName() {
        return name;
    }
}
