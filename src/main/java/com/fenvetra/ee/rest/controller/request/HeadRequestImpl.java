/*
 * Adds nothing to BaseRequest. The first constructor builds a request to a host and port for a
 * machine, and the second reads one from a controller response, which can fail with
 * ControllerException.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

/**
 * A poll for the transient operation sessions the controller queued for this node, or the results of such sessions (setEvents); the reply's events are the queued sessions.
 */
public class HeadRequestImpl extends BaseRequest {

    public HeadRequestImpl(String host, int port, String machineId, AgentLogger log) {
        super(host, port, machineId, log);
    }

    public HeadRequestImpl(ControllerResponse response, AgentLogger log) throws ControllerException {
        super(response, log);
    }
}
