/*
 * Six kinds, used for the type field of ApplicationDiagnosticData in the dto package.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * The kind of diagnostic data an agent reports.
 */
public enum ApplicationDiagnosticDataType {
    MEMORY, TRACKED_OBJECT, COLLECTIONS, ERROR, STACK_TRACE, SERVICE_ENDPOINT
}
