/*
 * A MetricCollector that the JMX service also pushes property maps to through updateConfig and
 * shuts down through stop.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.proto.MetricCollector;

import java.util.Map;

/**
 * A part of the JMX service that collects metrics: it takes the service's property changes and is stopped with it.
 */
public interface JmxConfigHandler extends MetricCollector {

    void updateConfig(Map<String, String> properties);

    void stop();
}
