/*
 * Keeps socket-monitoring constants apart from SocketRuleApplier's code, in a holder that cannot
 * be instantiated. The array is a single shared instance, so a change to one of its elements is
 * seen by every reader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * What {@link SocketRuleApplier} reads besides the node's properties. The first commit names neither value: like the
 * applier's own property and class names, they are hidden, and none is invented here. So no system property switches
 * socket monitoring on ({@code ConfigProperties} reads nothing under an empty name) and no class excluded from
 * instrumentation by default is let in.
 */
final class SocketRuleConstants {

    /** The system property that switches socket monitoring on. */
    static final String configKey = "";

    /** The classes the engine leaves out by default that socket monitoring must weave. */
    static final String[] excludedClassNames = new String[0];

    private SocketRuleConstants() {
    }
}
