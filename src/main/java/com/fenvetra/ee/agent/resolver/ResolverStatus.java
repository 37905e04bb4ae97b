/*
 * Two independent flags fixed at construction; nothing ties them together, so localDisableAllowed
 * may be true while failed is false.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * Outcome of resolving a node's identity: a failed resolution keeps the node from registering, and may let the agent
 * disable the node locally instead.
 */
public class ResolverStatus {

    private final boolean failed;
    private final boolean localDisableAllowed;

    public ResolverStatus(boolean failed, boolean localDisableAllowed) {
        this.failed = failed;
        this.localDisableAllowed = localDisableAllowed;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isLocalDisableAllowed() {
        return localDisableAllowed;
    }
}
