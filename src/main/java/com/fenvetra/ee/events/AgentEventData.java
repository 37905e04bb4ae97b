/*
 * Holds one agent event as plain fields so BaseRequest can encode it reflectively: simple fields
 * become values, properties and details become key/value child entries, errorIds one entry per id,
 * and triggeredEntity a nested entry. The collections start empty and are filled only through the
 * add methods; properties is either copied in by the constructor or left null.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An event the agent reports to the controller: when, how severe, of which type, a summary and its properties, with
 * the entity that triggered it and the ids it correlates with. Sent as its fields.
 */
public class AgentEventData {

    private long timestamp;
    private long endTime;
    private NotificationSeverity severity;
    private EventType type;
    private String subType;
    private String summary;
    private String guid;
    private Map<String, String> properties;
    private EntityDefinition triggeredEntity;
    /**
     * Keyed by the correlation type's name; insertion-ordered so ids keep the order in which they
     * were first added.
     */
    private final Map<String, String> correlationIds = new LinkedHashMap<String, String>();
    /**
     * Duplicates are kept; each id is sent as its own entry.
     */
    private final List<Long> errorIds = new ArrayList<Long>();
    private final Map<String, String> details = new LinkedHashMap<String, String>();

    /**
     * Leaves timestamp and endTime at 0 and properties null; BaseRequest.decode needs it because
     * it builds events through a no-argument constructor.
     */
    public AgentEventData() {
    }

    public AgentEventData(long timestamp, NotificationSeverity severity, EventType type, Map<String, String> properties,
                          String summary) {
        this.timestamp = timestamp;
        this.severity = severity;
        this.type = type;
        // Copied so later changes to the caller's map do not reach the event; the copy is a
        // HashMap, so property order is not kept.
        this.properties = properties == null ? null : new HashMap<String, String>(properties);
        this.summary = summary;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setNotificationSeverity(NotificationSeverity severity) {
        this.severity = severity;
    }

    public EventType getType() {
        return type;
    }

    public String getSummary() {
        return summary;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }

    /** Correlates the event with an id of that kind (one id per kind). */
    public void addCorrelationID(String id, EventCorrelationType type) {
        // A second id of the same type replaces the first; a null type throws
        // NullPointerException.
        correlationIds.put(type.name(), id);
    }

    public void addErrorID(long errorId) {
        errorIds.add(errorId);
    }

    public void addEventDetail(String name, String value) {
        details.put(name, value);
    }

    @Override
    public String toString() {
        // Example: subType gc and timestamp 1000 give "type/gc severity 1000: summary"; without a
        // subType the slash part is left out.
        return type + (subType != null ? "/" + subType : "") + ' ' + severity + ' ' + timestamp + ": " + summary;
    }
}
