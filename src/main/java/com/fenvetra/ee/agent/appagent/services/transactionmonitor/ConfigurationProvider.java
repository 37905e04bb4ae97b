/*
 * Single-method interface through which callers obtain the configuration channel they read node
 * settings from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

/** Where the demarcator and its trackers read the node's configuration from (the transaction monitor). */
public interface ConfigurationProvider {

    IConfigurationChannel getConfigurationChannel();
}
