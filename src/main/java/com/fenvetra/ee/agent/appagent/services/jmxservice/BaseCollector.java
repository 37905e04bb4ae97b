/*
 * Abstract MetricCollector whose subclasses implement collectMetrics; it adds no state or shared
 * behaviour.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.proto.MetricCollector;

/**
 * A collector of JVM figures that the JVM metrics collector calls at each collection.
 */
public abstract class BaseCollector implements MetricCollector {

    public abstract void collectMetrics();
}
