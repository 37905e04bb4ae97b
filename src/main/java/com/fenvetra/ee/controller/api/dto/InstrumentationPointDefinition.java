/*
 * Of the three arrays, only dataGathererConfigurations can be replaced after the object is filled;
 * the method definition and the custom metric definitions are read-only.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * Where a custom exit point is instrumented: the method, the data gathered there and the metrics made of it.
 */
public class InstrumentationPointDefinition {

    private POJOMethodDefinition methodDefinition;
    private MethodInvocationDataGathererConfig[] dataGathererConfigurations;
    private InfoPointMetricDefinition[] customMetricDefinitions;

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public MethodInvocationDataGathererConfig[] getDataGathererConfigurations() {
        return dataGathererConfigurations;
    }

    /**
     * Stores the array reference as given, without copying. A null argument leaves the point with
     * no gatherers, so readers of getDataGathererConfigurations must then check for null.
     */
    public void setDataGathererConfigurations(MethodInvocationDataGathererConfig[] dataGathererConfigurations) {
        this.dataGathererConfigurations = dataGathererConfigurations;
    }

    public InfoPointMetricDefinition[] getCustomMetricDefinitions() {
        return customMetricDefinitions;
    }
}
