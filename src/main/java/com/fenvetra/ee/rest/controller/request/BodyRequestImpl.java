/*
 * Builds the upload of top summary statistics and reads the controller's reply back. It adds
 * nothing to BaseRequest except two constructors.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

/**
 * The upload of top summary statistics (the busiest calls between tiers), and the controller's reply.
 */
public class BodyRequestImpl extends BaseRequest {

    /**
     * Outgoing form: the logger comes first here but is passed last to BaseRequest.
     */
    public BodyRequestImpl(AgentLogger log, String host, int port, String machineId) {
        super(host, port, machineId, log);
    }

    public BodyRequestImpl(ControllerResponse response, AgentLogger log) throws ControllerException {
        super(response, log);
    }
}
