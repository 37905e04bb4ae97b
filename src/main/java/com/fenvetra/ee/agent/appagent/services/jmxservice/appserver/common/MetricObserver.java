package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * Watches a JMX metric definition (the definition keeps its observers until its rule is removed).
 */
public interface MetricObserver {
}
