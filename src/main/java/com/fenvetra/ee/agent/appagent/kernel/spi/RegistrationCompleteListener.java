/*
 * The listener receives the channel itself, so it can read the assigned ids once registration is
 * done.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when the node's registration with the controller has completed.
 */
public interface RegistrationCompleteListener {

    void onRegistrationComplete(IConfigurationChannel channel);
}
