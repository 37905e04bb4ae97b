/*
 * Adds nothing to BaseRequest. One constructor targets a host and port for a machine, taking the
 * logger first, and the other reads a controller response, failing with ControllerException.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

/**
 * The upload of transaction snapshots (request segments and process snapshots), and the controller's reply.
 */
public class PutRequestImpl extends BaseRequest {

    public PutRequestImpl(AgentLogger log, String host, int port, String machineId) {
        super(host, port, machineId, log);
    }

    public PutRequestImpl(ControllerResponse response, AgentLogger log) throws ControllerException {
        super(response, log);
    }
}
