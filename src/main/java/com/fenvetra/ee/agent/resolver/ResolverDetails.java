/*
 * Two strings fixed at construction; ResolverHandle fills uniqueHostId with the local host name,
 * or null when it cannot be looked up.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * What the resolution learnt about the host and the process: the host's id and the node's label (the process name).
 */
public class ResolverDetails {

    private final String uniqueHostId;
    private final String nodeLabel;

    public ResolverDetails(String uniqueHostId, String nodeLabel) {
        this.uniqueHostId = uniqueHostId;
        this.nodeLabel = nodeLabel;
    }

    public String getUniqueHostId() {
        return uniqueHostId;
    }

    public String getNodeLabel() {
        return nodeLabel;
    }
}
