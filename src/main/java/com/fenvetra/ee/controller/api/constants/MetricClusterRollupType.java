/*
 * Two constants; their ordinals, 0 and 1, follow declaration order, so reordering them changes the
 * ordinals.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * How the controller rolls a metric up across the nodes of a tier.
 */
public enum MetricClusterRollupType {
    INDIVIDUAL, COLLECTIVE
}
