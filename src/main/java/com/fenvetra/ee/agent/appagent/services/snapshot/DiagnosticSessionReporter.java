/*
 * Both public entry points feed one private report method that differs only in the subtype string.
 * It builds a WARN AGENT_DIAGNOSTICS event with the ids in its properties and publishes it through
 * the kernel's common services.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the controller that a diagnostic session started for a business transaction because too many of its
 * requests were slow, or ended in error.
 */
final class DiagnosticSessionReporter {

    private DiagnosticSessionReporter() {
    }

    static void reportSlowSession(ServiceContext kernel, long btId, SnapshotCollectionState state, String message,
                                  long time, String guid) {
        report(kernel, btId, state, message, time, guid, "SLOW_DIAGNOSTIC_SESSION");
    }

    static void reportErrorSession(ServiceContext kernel, long btId, SnapshotCollectionState state, String message,
                                   long time, String guid) {
        report(kernel, btId, state, message, time, guid, "ERROR_DIAGNOSTIC_SESSION");
    }

    private static void report(ServiceContext kernel, long btId, SnapshotCollectionState state, String message,
                               long time, String guid, String kind) {
        // With no kernel or no common services, the event is dropped without notice.
        if (kernel == null || kernel.getCommonServices() == null) {
            return;
        }
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("businessTransactionId", String.valueOf(btId));
        properties.put("sessionGuid", guid);
        // String.valueOf turns a null state into "null" instead of throwing.
        properties.put("collection", String.valueOf(state));
        AgentEventData event = new AgentEventData(time, NotificationSeverity.WARN, EventType.AGENT_DIAGNOSTICS,
                properties, message);
        // The subtype is the only field that tells a slow session from an error session.
        event.setSubType(kind);
        // The guid is both a property and the event's own guid.
        event.setGuid(guid);
        kernel.getCommonServices().publishEvent(event);
    }
}
