/*
 * Messages pushed from the SUB socket go to the void process methods. The two request kinds from
 * the ROUTER socket return their answer instead.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

/**
 * What a node's sockets hand the language agents' messages to: the asynchronous ones from the SUB socket
 * ({@link AsyncMessageDispatcher}), the requests from the ROUTER socket ({@link SocketListenerTask}).
 */
public interface ProxyServiceBase {

    void processBTDetails(PHPAgentProtobufs.BTDetails btDetails);

    void processSelfBackendReResolution(PHPAgentProtobufs.SelfReResolution backendReResolution);

    void processProcSnapshot(PHPAgentProtobufs.ProcessSnapshot processSnapshot);

    void processAppException(PHPAgentProtobufs.ExceptionInfo exceptionInfo);

    void processCustomMetric(PHPAgentProtobufs.CustomMetric metric);

    void processInstanceTrackingData(PHPAgentProtobufs.InstanceTrackingInfo instanceTrackingData);

    /** @return the answer, or null when the request is no longer awaited */
    PHPAgentProtobufs.BTInfoResponse processBTInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfoRequest);

    /** @return the serialized ConfigResponse */
    byte[] getConfig(PHPAgentProtobufs.ConfigRequest request);
}
