/*
 * Describes one info point: the POJOMethodDefinition it applies to, the metric definitions derived
 * there, and its definition as JSON text, under an id and a name. Fields have getters only, and
 * metricDefinitions is null when unset.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class InfoPointGathererConfig {

    private long id;
    private String jsonDefinition;
    private POJOMethodDefinition methodDefinition;
    private InfoPointMetricDefinition[] metricDefinitions;
    private String name;

    public long getId() {
        return id;
    }

    public String getJsonDefinition() {
        return jsonDefinition;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public InfoPointMetricDefinition[] getMetricDefinitions() {
        return metricDefinitions;
    }

    public String getName() {
        return name;
    }
}
