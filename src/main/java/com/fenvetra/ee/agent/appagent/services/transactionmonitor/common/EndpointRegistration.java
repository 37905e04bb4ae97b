/*
 * Fixes the record type to SERVICE_ENDPOINT and passes key, name, details and attributes to
 * DataRecord unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

import java.util.Map;

/** The registration of a service endpoint, by its key, with the controller. */
public class EndpointRegistration extends DataRecord {

    public EndpointRegistration(String key, String name, String details, Map<String, String> attributes) {
        super(key, name, ApplicationDiagnosticDataType.SERVICE_ENDPOINT, details, attributes);
    }
}
