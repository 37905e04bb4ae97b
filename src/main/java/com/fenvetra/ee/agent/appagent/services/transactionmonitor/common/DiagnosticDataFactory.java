/*
 * Static builders that differ only in what fills the last two constructor slots of the data:
 * nothing, the attributes as text, or the given entities and stack trace.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Makes the application diagnostic data (errors, stack traces, tracked objects) the agent registers with the controller. */
public final class DiagnosticDataFactory {

    private DiagnosticDataFactory() {
    }

    public static ApplicationDiagnosticData create(String key, String name, String description,
                                                   ApplicationDiagnosticDataType type) {
        // Carries no entities and no data.
        return new ApplicationDiagnosticData(key, name, description, type, null, null);
    }

    /** Diagnostic data with attributes, carried as its data in "name=value" lines. */
    public static ApplicationDiagnosticData create(String key, String name, String description,
                                                   ApplicationDiagnosticDataType type, Map<String, String> attributes) {
        byte[] data = null;
        // A null or empty map leaves the data null rather than an empty byte array.
        if (attributes != null && !attributes.isEmpty()) {
            StringBuilder lines = new StringBuilder();
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                // Each attribute becomes one newline-terminated line, in the map's iteration
                // order; e.g. {type=queue} becomes "type=queue\n", and a null value is written as
                // "null".
                lines.append(attribute.getKey()).append('=').append(attribute.getValue()).append('\n');
            }
            // UTF-8 is named explicitly so the bytes do not depend on the platform's default
            // charset.
            data = lines.toString().getBytes(StandardCharsets.UTF_8);
        }
        return new ApplicationDiagnosticData(key, name, description, type, null, data);
    }

    /** The stack trace of the entities (the error) it belongs to, serialized as its data. */
    public static ApplicationDiagnosticData createStackTrace(String key, String name, String description,
                                                             ApplicationDiagnosticDataType type,
                                                             EntityDefinition[] entities, byte[] stackTrace) {
        // The stack-trace bytes and entity array are passed on as given.
        return new ApplicationDiagnosticData(key, name, description, type, entities, stackTrace);
    }
}
