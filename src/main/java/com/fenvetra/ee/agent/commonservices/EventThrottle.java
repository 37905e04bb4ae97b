/*
 * Records, per event type, when report last ran, using the CommonServices clock. Callers ask
 * shouldReport first, because report itself always publishes.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps repeated agent events of one type apart: at most one per interval.
 */
public class EventThrottle {

    private final CommonServices events;
    /**
     * Keyed by event type and guarded by this object's lock.
     */
    private final Map<EventType, Long> lastReported = new EnumMap<EventType, Long>(EventType.class);

    public EventThrottle(CommonServices events) {
        this.events = events;
    }

    /** @return whether no event of the type was reported in the last minIntervalMillis */
    public synchronized boolean shouldReport(EventType type, int minIntervalMillis) {
        Long last = lastReported.get(type);
        // Example: last report at 10,000 ms with an interval of 5,000 gives false at 14,999 and
        // true at 15,000. A type never reported always passes.
        return last == null || events.now() - last >= minIntervalMillis;
    }

    /** Publishes a warning event of the type and notes when. */
    public void report(EventType type, String summary) {
        long now = events.now();
        synchronized (this) {
            lastReported.put(type, now);
        }
        // Publishing happens after the lock is released, so the throttle holds no lock while it
        // calls the event service.
        events.publishEvent(new AgentEventData(now, NotificationSeverity.WARN, type, null, summary));
    }
}
