/*
 * Adds the object's id to an agent event; it is encoded along with the inherited fields.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * The summary of a monitored object's content (a collection or cache), as an event naming the object's id.
 */
public class ObjectContentSummaryEventData extends AgentEventData {

    /**
     * Set only by the constructor; with no no-argument constructor, BaseRequest.decode cannot
     * build this class and reads it back as null.
     */
    private long objectId;

    public ObjectContentSummaryEventData(long timestamp, NotificationSeverity severity, EventType type,
                                         Map<String, String> properties, String summary, long objectId) {
        super(timestamp, severity, type, properties, summary);
        this.objectId = objectId;
    }
}
