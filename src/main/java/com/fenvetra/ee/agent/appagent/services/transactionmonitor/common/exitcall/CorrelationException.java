/*
 * Thrown when a correlation header cannot be built; it keeps the partial header and the reason,
 * and the reason is also the exception message, so getMessage() and getReason() return the same
 * text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * A correlation header could not be built: it carries the header as far as it got and the reason.
 */
public class CorrelationException extends Exception {

    private final String header;
    private final String reason;

    public CorrelationException(String header, String reason) {
        super(reason);
        this.header = header;
        this.reason = reason;
    }

    public String getHeader() {
        return header;
    }

    public String getReason() {
        return reason;
    }
}
