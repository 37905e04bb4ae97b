/*
 * Checked exception for a failed resolution of the controller or the node's identity;
 * serialVersionUID is fixed at 1 so its serialized form stays stable.
 */
package com.fenvetra.ee.agent.configuration;

/**
 * The agent's configuration could not be resolved: no controller or node identity was found in time.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
