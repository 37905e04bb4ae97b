/*
 * Holds an account key set on this channel and otherwise falls back to the key in the agent
 * configuration.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

/**
 * The account key the node uses with the controller: the one set for this channel, else the one the controller
 * gave at registration. Also keeps the agent's node name in step when the controller names the node.
 */
class AccountKeyHandler {

    private final AppAgentConfig config;
    /**
     * Volatile, so a key set on one thread is seen by readers on other threads.
     */
    private volatile String accountKey;

    AccountKeyHandler(AppAgentConfig config) {
        this.config = config;
    }

    String getAccountKey() {
        // While nothing has been set, every call reads the configuration again, so a later change
        // there still shows through.
        return accountKey != null ? accountKey : config.getAccountKeyJava();
    }

    void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    /**
     * Static: it writes the node name into the agent-wide node configuration, not into this
     * handler's config.
     */
    static void updateNodeName(String nodeName) {
        AgentContext.getInstance().getNodeConfig().setNodeName(nodeName);
    }
}
