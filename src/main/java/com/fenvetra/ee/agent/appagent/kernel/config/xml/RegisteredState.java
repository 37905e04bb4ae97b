/*
 * Runs when the node becomes registered: it logs the node id and, when the registration state has
 * a lifecycle registry, starts reporting.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;

/**
 * The node is registered with the controller: metric reporting starts, and the channel's listeners hear that the
 * controller is reachable.
 */
public class RegisteredState implements RegistrationState.State {

    public void enter(RegistrationState registrationState) {
        AppAgentConfig.log.info("node registered, node id " + registrationState.getConfigurationChannel().getNodeIDString());
        LifecycleRegistry registry = registrationState.getLifecycleRegistry();
        // The registry is still null if registration finished before the config task's first run
        // handed it over, and then reporting is not started here.
        if (registry != null) {
            registry.getConfigService().startReporting();
        }
    }
}
