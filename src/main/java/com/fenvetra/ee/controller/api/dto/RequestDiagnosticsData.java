/*
 * Wraps a raw Map of requests, stored as passed without copying; it stays null with the default
 * constructor.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.Map;

public class RequestDiagnosticsData {

    private Map requests;

    public RequestDiagnosticsData() {
    }

    public RequestDiagnosticsData(Map requests) {
        this.requests = requests;
    }

}
