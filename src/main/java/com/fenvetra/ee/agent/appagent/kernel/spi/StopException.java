/*
 * A checked exception with a message and, optionally, the cause of the failed stop.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service failed to stop.
 */
public class StopException extends Exception {

    public StopException(String message) {
        super(message);
    }

    public StopException(String message, Throwable cause) {
        super(message, cause);
    }
}
