/*
 * Publishing and delivery are decoupled: publishEvent queues an event for the next batch, and the
 * sender set by registerSender delivers it. EventThrottle times events with the now() inherited
 * from AgentClock.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.AgentEventData;

/**
 * The agent's event service: services publish events, which are batched and handed to the registered sender.
 */
public interface CommonServices extends AgentClock {

    void publishEvent(AgentEventData event);

    void registerSender(EventSender sender);

    /** Accepts events again after {@link #disable()}. */
    void enable();

    /** Drops the events published from now on, and those not yet sent. */
    void disable();

    /** @return the throttle of repeated agent events */
    EventThrottle getEventThrottle();
}
