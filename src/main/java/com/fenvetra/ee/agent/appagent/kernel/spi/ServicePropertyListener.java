/*
 * The service and property names arrive with the new value, so a single listener can serve several
 * properties of several services.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a property of a service changes, in the agent's XML file or from the controller's node properties.
 */
public interface ServicePropertyListener {

    void servicePropertyChanged(String serviceName, String propertyName, String value);
}
