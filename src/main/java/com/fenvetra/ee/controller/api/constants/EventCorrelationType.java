/*
 * Seven constants, each naming one kind of identifier, such as node, operation, incident or parent
 * event.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * How an event is tied to another entity.
 */
public enum EventCorrelationType {
    ACTION_EXECUTION_GUID, ADD_ID, INCIDENT_ID, NODE_ID, OPERATION_ID, PARENT_EVENT_ID,
    PARENT_RSD_ID
}
