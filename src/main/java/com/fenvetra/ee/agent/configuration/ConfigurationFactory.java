/*
 * Creates an AgentConfiguration whose resolver handle pairs the default controller settings with
 * the given name resolver, process name and node name. Whether starting waits follows from that
 * handle.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.resolver.ControllerInfo;
import com.fenvetra.ee.agent.resolver.NameResolver;
import com.fenvetra.ee.agent.resolver.ResolverHandle;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Builds the configuration of a starting node: the controller named by the agent's own settings (their defaults:
 * this machine's loopback address) and the node's identity from the name resolver.
 */
public final class ConfigurationFactory {

    private ConfigurationFactory() {
    }

    public static AgentConfiguration create(AgentLogger log, String processName, NameResolver names, String nodeName) {
        ResolverHandle handle = new ResolverHandle(ControllerInfo.defaults(), names, processName, nodeName);
        // The configuration waits exactly when the handle reports the node as not yet named;
        // shouldWaitForController returns this value.
        boolean wait = !handle.isNodeNamed();
        // The check keeps the message from being built while debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("configuration for process " + processName + ", node " + nodeName + ", waiting: " + wait);
        }
        return new AgentConfiguration(handle, wait);
    }
}
