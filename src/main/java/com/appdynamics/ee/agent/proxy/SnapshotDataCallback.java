/*
 * Carries data taken from a snapshot message until the transaction monitor calls apply with a
 * request segment. apply only writes into the segment and never changes the callback's own fields,
 * so the same callback can fill any segment it is given. Whether the snapshot came late is decided
 * by AgentProxyService from the stored transaction state and snapshot.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallGrapher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.List;

/**
 * The request data of a language agent's snapshot (URL, session, HTTP parameters, headers and session entries,
 * method and response code), put into the snapshot's request segment when it is sent; a snapshot taken after its
 * transaction started is marked as delayed.
 */
class SnapshotDataCallback implements CallGrapher {
    private final TransactionState state;
    private final PHPAgentProtobufs.Snapshot snapshot;
    private final String resourceName;
    private final String sessionID;
    private final List<NameValuePair> requestData;

    SnapshotDataCallback(AgentProxyService service, TransactionState state, PHPAgentProtobufs.Snapshot snapshot,
                         String resourceName, String sessionID, PHPAgentProtobufs.HTTPRequestData httpRequestData,
                         List<NameValuePair> requestData) {
        this.state = state;
        this.snapshot = snapshot;
        this.resourceName = resourceName;
        this.sessionID = sessionID;
        this.requestData = requestData;
    }

    @Override
    public void apply(RequestSegmentData segment) {
        segment.setUrl(resourceName);
        segment.setSessionID(sessionID);
        // The list is copied into a new array of exactly its size, in the same order, so later
        // changes to the list do not reach the segment.
        segment.setHttpData(requestData.toArray(new NameValuePair[requestData.size()]));
        AgentProxyService.markPartialSnapshotIfDelayed(segment, state, snapshot);
    }
}
