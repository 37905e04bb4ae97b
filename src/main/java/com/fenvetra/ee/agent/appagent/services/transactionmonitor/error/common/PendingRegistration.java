/*
 * Holds an error's diagnostic data together with its HTTP code until the controller registers it;
 * both fields are set once and never change.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

/** An error waiting for its registration with the controller, with the HTTP code it stands for (0 if none). */
final class PendingRegistration {

    final ApplicationDiagnosticData data;
    final int code;

    PendingRegistration(ApplicationDiagnosticData data, int code) {
        this.data = data;
        this.code = code;
    }
}
