/*
 * Declares what the channel reads at start: the controller's host and port, host identity, tags,
 * default node name, controller context, label, resolved identity and extra settings.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.resolver.ComponentIdentity;

import java.util.Map;

/**
 * The static configuration the controller channel starts from: where the controller is and who this node is.
 */
public interface ConfigSource {

    String getControllerHost();

    int getControllerPort();

    String getUniqueHostInformation();

    String[] getTags();

    String getDefaultNodeName();

    /**
     * AgentConfigInput answers this with the account name.
     */
    String getControllerContext();

    String getNodeLabel();

    ComponentIdentity getComponentIdentity();

    Map<String, String> getConfigSettings();
}
