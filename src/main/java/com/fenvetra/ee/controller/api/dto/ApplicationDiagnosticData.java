/*
 * Carries a key, name, description and type, the entity definitions the data concerns, and a raw
 * byte payload. The full constructor stores both arrays by reference, so later changes the caller
 * makes to them show through. Only the key has a getter here.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * Diagnostic data about an application, such as a stack trace of an error, with the entities it is about.
 */
public class ApplicationDiagnosticData {

    private String key;
    private String name;
    private String description;
    private ApplicationDiagnosticDataType type;
    private EntityDefinition[] entityDefinitions;
    private byte[] data;

    /**
     * The no-argument constructor leaves every field null.
     */
    public ApplicationDiagnosticData() {
    }

    public ApplicationDiagnosticData(String key, String name, String description, ApplicationDiagnosticDataType type,
                                     EntityDefinition[] entityDefinitions, byte[] data) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.type = type;
        this.entityDefinitions = entityDefinitions;
        this.data = data;
    }

    public String getKey() {
        return key;
    }
}
