/*
 * A checked exception that carries only a message, so callers must handle or declare an extraction
 * failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/** Transaction data could not be extracted from a call's arguments. */
public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }
}
