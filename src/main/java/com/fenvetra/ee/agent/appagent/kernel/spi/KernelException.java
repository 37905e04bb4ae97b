/*
 * A checked exception with a message and, optionally, the underlying cause kept for its stack
 * trace.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The kernel failed to start.
 */
public class KernelException extends Exception {

    public KernelException(String message) {
        super(message);
    }

    public KernelException(String message, Throwable cause) {
        super(message, cause);
    }
}
