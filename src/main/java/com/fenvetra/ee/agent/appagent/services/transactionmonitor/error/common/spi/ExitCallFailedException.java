/*
 * An unchecked exception that carries only the message a failed custom exit call reported, so that
 * failure can be handled like a thrown error.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/** Stands for the failure of a custom exit call that reported an error message instead of throwing. */
public class ExitCallFailedException extends RuntimeException {

    public ExitCallFailedException(String message) {
        super(message);
    }
}
