/*
 * Eight kinds, covering applications, nodes, backends, transactions, errors, JMX configs, rules
 * and service endpoints.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * The kind of entity an event or statistic is about.
 */
public enum EntityType {
    APPLICATION, APPLICATION_COMPONENT_NODE, BACKEND, BUSINESS_TRANSACTION, ERROR, JMX_CONFIG,
    RULE, SERVICE_END_POINT
}
