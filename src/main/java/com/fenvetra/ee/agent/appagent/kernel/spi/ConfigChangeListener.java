/*
 * A one-method callback: the config manager registers it under a service name and hands it each
 * element wrapped in a ConfigChangeEvent.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;

/**
 * Gets the XML element of a service's configuration when the agent's XML file holds or changes it.
 */
public interface ConfigChangeListener {

    void elementReceived(ConfigChangeEvent event);
}
