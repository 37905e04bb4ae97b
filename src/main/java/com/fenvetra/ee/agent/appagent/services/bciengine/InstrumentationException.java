/*
 * Unchecked exception for instrumentation failures, with a helper that logs it as a warning.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.apache.log4j.Logger;

/**
 * A failure to instrument: a binding that cannot be applied or classes that cannot be retransformed.
 */
public class InstrumentationException extends RuntimeException {

    public InstrumentationException(String message) {
        super(message);
    }

    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Logs this failure as a warning, after the caller's context. */
    public void log(Logger logger, String context) {
        // The cause is logged as the throwable when there is one, so the trace shows the
        // underlying failure; otherwise this exception itself is logged.
        logger.warn(context + ": " + getMessage(), getCause() != null ? getCause() : this);
    }
}
