/*
 * Checked exception that AgentService.configure throws; it takes a message and optionally the
 * cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service's configuration could not be applied.
 */
public class AgentInitException extends Exception {

    public AgentInitException(String message) {
        super(message);
    }

    public AgentInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
