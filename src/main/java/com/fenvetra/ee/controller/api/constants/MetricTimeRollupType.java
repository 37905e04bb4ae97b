/*
 * Three constants declared as AVERAGE, SUM, CURRENT; reordering them shifts their ordinals.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * How the controller rolls a metric up over time.
 */
public enum MetricTimeRollupType {
    AVERAGE, SUM, CURRENT
}
