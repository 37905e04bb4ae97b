/*
 * Carries one delivery to an EventSender. The lists and maps are stored as passed, without
 * copying. The events are kept apart from the per-type drop information.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.AgentEventData;
import java.util.List;
import java.util.Map;

/**
 * The events published since the last delivery, with the events that did not fit: how many of each event type
 * were dropped and the summary of the last one; the metadata tells the controller how to read the times.
 */
public class EventBatch {

    private final List<AgentEventData> events;
    private final Map<String, String> summaries;
    /**
     * Dropped-event counts, keyed the same way as summaries.
     */
    private final Map<String, Long> counts;
    private final Map<String, String> metadata;

    public EventBatch(List<AgentEventData> events, Map<String, String> summaries, Map<String, Long> counts,
                      Map<String, String> metadata) {
        this.events = events;
        this.summaries = summaries;
        this.counts = counts;
        this.metadata = metadata;
    }

    /**
     * A batch that has no events but does have drop counts still reports true, so the drops are
     * delivered.
     */
    public boolean hasEvents() {
        return !events.isEmpty() || !counts.isEmpty();
    }

    public List<AgentEventData> getEvents() {
        return events;
    }

    public Map<String, String> getSummaries() {
        return summaries;
    }

    public Map<String, Long> getCounts() {
        return counts;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        // Example: two events and three drops of one type print as "[e1, e2] dropped {X=3}". The
        // suffix appears only when something was dropped.
        return events + (counts.isEmpty() ? "" : " dropped " + counts);
    }
}
