/*
 * Every overload takes an event name and a map of string parameters. The shorter forms leave out
 * the subtype, the error flag, or the severity and event type, which the longest forms name
 * explicitly. getReporter exposes the CommonServices behind the publisher.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * Publishes agent events to the controller.
 */
public interface EventPublisher {

    CommonServices getReporter();

    void reportEvent(String eventName, Map<String, String> params);

    void reportEvent(String eventName, Map<String, String> params, String subType);

    void reportEvent(String eventName, Map<String, String> params, boolean isError);

    void reportEvent(String eventName, Map<String, String> params, String subType, boolean isError);

    void reportEvent(String eventName, NotificationSeverity severity, EventType eventType, Map<String, String> params);

    void reportEvent(String eventName, NotificationSeverity severity, EventType eventType, Map<String, String> params,
                     String subType);
}
