/*
 * Identifies a raw metric by name and says how its values combine: rolled up across a cluster,
 * rolled up over time, how gaps are handled, plus a liteAlertConfigId. Each property has a plain
 * getter and setter, and no setter checks or derives any other field.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public class RawMetricIdentifier {

    /**
     * The rollup and hole fields are enums from the constants package; left unset they stay null,
     * so readers must handle a missing choice.
     */
    private MetricClusterRollupType clusterRollupType;
    private MetricHoleHandlingType holeType;
    private String liteAlertConfigId;
    private String name;
    private MetricTimeRollupType timeRollupType;

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public MetricHoleHandlingType getHoleType() {
        return holeType;
    }

    public String getLiteAlertConfigId() {
        return liteAlertConfigId;
    }

    public String getName() {
        return name;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public void setClusterRollupType(MetricClusterRollupType clusterRollupType) {
        this.clusterRollupType = clusterRollupType;
    }

    public void setHoleType(MetricHoleHandlingType holeType) {
        this.holeType = holeType;
    }

    public void setLiteAlertConfigId(String liteAlertConfigId) {
        this.liteAlertConfigId = liteAlertConfigId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeRollupType(MetricTimeRollupType timeRollupType) {
        this.timeRollupType = timeRollupType;
    }
}
