/*
 * Carries the values found by resolution and answers the channel's start-up questions from them.
 * Host id and node label come from the resolver details when present, otherwise from the machine's
 * host name and from the node type and version.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.resolver.ComponentIdentity;
import com.fenvetra.ee.agent.resolver.ResolverDetails;
import com.fenvetra.ee.util.ConfigProperties;

import java.util.Collections;
import java.util.Map;

/**
 * The channel's static configuration as the resolver found it: the controller's address, the account, the
 * resolved node identity and the details of the resolution (host id, tags, label, settings).
 */
class AgentConfigInput implements ConfigSource {

    private final String controllerHost;
    private final int controllerPort;
    private final String account;
    private final String nodeType;
    private final String version;
    private final ResolverDetails details;
    private final ComponentIdentity resolvedNode;

    /**
     * Values are kept exactly as given; details may be null, and the getters below then use their
     * fallbacks.
     */
    AgentConfigInput(String controllerHost, int controllerPort, String account, String appName, String runtimeDir,
                     String version, String nodeType, ResolverDetails details, ComponentIdentity resolvedNode) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.account = account;
        this.version = version;
        this.nodeType = nodeType;
        this.details = details;
        this.resolvedNode = resolvedNode;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public String getUniqueHostInformation() {
        // Either null details or a null host id falls back to the host name, so this returns a
        // value whenever the host name is known.
        String hostId = details != null ? details.getUniqueHostId() : null;
        return hostId != null ? hostId : ConfigProperties.getHostName();
    }

    /**
     * No tags: the resolver gives none.
     */
    public String[] getTags() {
        // A new empty array on every call, so a caller that changes it affects no one else.
        return new String[0];
    }

    public String getDefaultNodeName() {
        return ConfigProperties.getHostName();
    }

    /**
     * The controller context is the account given to the constructor.
     */
    public String getControllerContext() {
        return account;
    }

    public String getNodeLabel() {
        String label = details != null ? details.getNodeLabel() : null;
        // Without a label the node type and version are joined by a space, so type "Tomcat" and
        // version "9" give "Tomcat 9".
        return label != null ? label : nodeType + " " + version;
    }

    public ComponentIdentity getComponentIdentity() {
        return resolvedNode;
    }

    /**
     * No settings: the resolver gives none.
     */
    public Map<String, String> getConfigSettings() {
        // An immutable empty map, so a caller cannot add settings to it.
        return Collections.<String, String>emptyMap();
    }
}
