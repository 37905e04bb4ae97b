/*
 * Sends a request or reply to the debugger as text led by a header, skipping null.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.rest.controller.request.ControllerRequest;

/**
 * Hands a controller request or reply to the attached agent debugger as a configuration debug event.
 */
final class RequestDebugger {

    private RequestDebugger() {
    }

    static void debug(ControllerRequest request, String header) {
        if (request != null) {
            // The event text is the header followed by the request's toString.
            AppAgentConfig.accessSendConfigDebugEvent(header + request);
        }
    }
}
