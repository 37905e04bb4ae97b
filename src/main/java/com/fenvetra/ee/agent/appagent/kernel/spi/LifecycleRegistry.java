/*
 * Services are keyed by name in getServices. The accessors give every service the same shared
 * helpers, and the java.util Observer mechanism carries the disable and enable notifications.
 * getConfigService returns the IConfigService, which creates and reports the node's metrics.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.util.MetricGenerator;

import java.util.Map;
import java.util.Observer;

/**
 * The lifecycle manager of the kernel's services: the running services, disabling and enabling them while the
 * agent runs (observers are told of each change), stopping them, and the event publisher and metrics service
 * they share.
 */
public interface LifecycleRegistry {

    Map<String, AgentService> getServices();

    void disableServices();

    void enableServices();

    void shutdown();

    void registerObserver(Observer observer);

    EventPublisher getEventPublisher();

    IConfigService getConfigService();

    /**
     * The public API's reporter of application code's custom metrics and events.
     */
    IMetricAndEventReporter getMetricReporter();

    MetricGenerator getMetricGenerationService();

    ServiceContext getServiceContext();
}
