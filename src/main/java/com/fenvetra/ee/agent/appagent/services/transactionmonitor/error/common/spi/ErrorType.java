package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/** The kinds of error the agent captures. */
public enum ErrorType {
    /** A throwable thrown or logged by the application. */
    THROWABLE,
    /** An error or fatal message written to a logger. */
    LOGGER_MESSAGE,
    /** An HTTP error status code or an error page. */
    HTTP_ERROR,
    /** The stack trace of a throwable error, registered on its own. */
    STACK_TRACE,
    /** An error of the agent itself. */
    AGENT_INTERNAL_ERROR
}
