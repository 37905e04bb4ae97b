package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

/**
 * A request that carries only the node's identity, and the controller's reply.
 */
public class PatchRequestImpl extends BaseRequest {

    public PatchRequestImpl(String host, int port, String machineId, AgentLogger log) {
        super(host, port, machineId, log);
    }

    public PatchRequestImpl(ControllerResponse response, AgentLogger log) throws ControllerException {
        super(response, log);
    }
}
