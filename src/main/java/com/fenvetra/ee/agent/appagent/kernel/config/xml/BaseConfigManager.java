package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * Base of the agent's configuration managers.
 */
public abstract class BaseConfigManager {

    /**
     * Whether the first configuration poll runs while the agent starts, rather than on the first scheduled poll.
     */
    protected abstract boolean shouldFetchAtStartup(boolean setting, boolean onDemandConfig);
}
