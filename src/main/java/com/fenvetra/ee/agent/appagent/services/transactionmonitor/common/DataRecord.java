/*
 * An immutable holder whose fields are fixed at construction; subclasses such as
 * EndpointRegistration choose only the type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

import java.util.Map;

/** A named record registered with the controller by a {@link WarningCounter}: its key, kind, details and attributes. */
public class DataRecord {

    private final String key;
    private final String name;
    private final ApplicationDiagnosticDataType type;
    private final String details;
    /**
     * No field is checked for null here.
     */
    private final Map<String, String> source;

    public DataRecord(String key, String name, ApplicationDiagnosticDataType type, String details, Map<String, String> source) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.details = details;
        // The map is stored as given, not copied, so later changes by whoever built it show
        // through getSource.
        this.source = source;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ApplicationDiagnosticDataType getType() {
        return type;
    }

    public String getDetails() {
        return details;
    }

    /** The record's attributes (for an endpoint, its type), or null. */
    public Map<String, String> getSource() {
        return source;
    }
}
