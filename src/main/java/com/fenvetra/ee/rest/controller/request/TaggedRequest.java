/*
 * Builds a request to a machine on a host and port, with the node id set in the constructor.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Tells the controller that a node shuts down.
 */
public class TaggedRequest extends BaseRequest {

    public TaggedRequest(String host, int port, String machineId, AgentLogger log, String nodeId) {
        super(host, port, machineId, log);
        setNodeId(nodeId);
    }
}
