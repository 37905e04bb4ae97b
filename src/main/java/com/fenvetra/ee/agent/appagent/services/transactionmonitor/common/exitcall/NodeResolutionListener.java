/*
 * Interface for agent parts that join the backend-resolution exchange with the controller.
 * fillRequest adds their part to the outgoing request. updateNodes receives the controller's
 * resolutions keyed by a Long id. processChanges handles a collection result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CollectionResult;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.NodeResponseBuilder;

import java.util.Map;

/**
 * Takes part in the registration exchange with the controller for backend resolution: asks about the unresolved
 * backend calls and applies the resolutions that come back.
 */
public interface NodeResolutionListener {

    void updateNodes(Map<Long, NodeResolutionInfo> nodeResolutions);

    void fillRequest(NodeResponseBuilder builder);

    void processChanges(CollectionResult result);
}
