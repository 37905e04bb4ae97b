/*
 * Builds the node's identity at construction, then fills in its node name by one of two paths: the
 * resolver's callback, or polling tryResolve from awaitResolution. Both write into the one
 * ComponentIdentity that getResolvedNode and every ResolvedConfig share.
 */
package com.fenvetra.ee.agent.resolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One resolution of the controller and of the node's identity. The controller is known at once; the node is
 * resolved when its name is given, or once the name resolver has discovered it, which the handle waits for.
 */
public class ResolverHandle implements NameResolverListener {

    private final ControllerInfo controllerInfo;
    private final NameResolver names;
    private final String processName;
    private final ComponentIdentity identity;

    public ResolverHandle(ControllerInfo controllerInfo, NameResolver names, String processName, String nodeName) {
        this.controllerInfo = controllerInfo;
        this.names = names;
        this.processName = processName;
        // A null or empty given name falls back to whatever node name the resolver has so far.
        String node = isEmpty(nodeName) ? names.getResolvedNode() : nodeName;
        // selfService is true exactly when neither source gave a node name, and the fallback tier
        // flag becomes componentNameGenerated.
        this.identity = new ComponentIdentity(names.getResolvedApp(), names.getResolvedTier(), node, isEmpty(node),
                names.isFallbackTier());
        // Registering last means a callback never finds identity unset.
        names.setListener(this);
    }

    /** Whether the node's name was known when resolution started. */
    public boolean isNodeNamed() {
        return !identity.isSelfService();
    }

    /**
     * Waits, checking every interval, until the node's name is known or the timeout has passed.
     *
     * @return whether the node's name is known
     */
    public boolean awaitResolution(long timeoutMillis, long intervalMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // The check comes before any sleep, so a known name returns true at once, even with a
        // timeout of 0.
        while (!isResolved()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            // Sleeps the interval, at least 1 ms, but never past the deadline: a timeout of 1000
            // with an interval of 300 sleeps 300, 300, 300, then 100, and gives up.
            Thread.sleep(Math.min(left, Math.max(1L, intervalMillis)));
        }
        return true;
    }

    private boolean isResolved() {
        // tryResolve is asked only while the name is empty, so polling never overwrites a known
        // name.
        if (isEmpty(identity.getNodeName()) && names.tryResolve()) {
            identity.setNodeName(names.getResolvedNode());
        }
        return !isEmpty(identity.getNodeName());
    }

    public void nodeNameResolved(String nodeName) {
        // Overwrites unconditionally; an empty name makes isResolved false again.
        identity.setNodeName(nodeName);
    }

    public ControllerInfo getControllerInfo() {
        return controllerInfo;
    }

    public String getAccount() {
        return controllerInfo.getAccount();
    }

    public ComponentIdentity getResolvedNode() {
        return identity;
    }

    public ResolvedConfig getResolvedConfig() {
        return new ResolvedConfig(controllerInfo, identity);
    }

    public ResolverDetails getResolverDetails() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = null;
        }
        return new ResolverDetails(host, processName);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
