/*
 * A checked exception with a message and, optionally, the cause that made the start fail.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service, or the kernel's service start, failed.
 */
public class StartException extends Exception {

    public StartException(String message) {
        super(message);
    }

    public StartException(String message, Throwable cause) {
        super(message, cause);
    }
}
