/*
 * Turns a registered throwable error into a separate stack-trace error. Its name and description
 * come from the source error, the key passed to the base is the source's key, and the stack trace
 * text is rendered on demand through the source's ErrorContext for the source's id. The cache key
 * includes that id, so each source error gets its own stack-trace entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/** The stack trace of a registered throwable error, registered with the controller on its own. */
public class StackTraceErrorInfo extends NonThrowableMarker {

    private final ThrowableCarrier sourceError;

    public StackTraceErrorInfo(ThrowableCarrier sourceError) {
        super(sourceError.getKey());
        this.sourceError = sourceError;
        this.errorName = sourceError.getDisplayName();
    }

    public ThrowableCarrier getSourceError() {
        return sourceError;
    }

    /** The text of the stack trace, rendered for the source error's id. */
    public String getStackTrace() {
        return sourceError.getErrorContext().getStackTrace(sourceError.getId());
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.STACK_TRACE;
    }

    @Override
    public String getCacheKey() {
        if (cacheKey == null) {
            // Built once and then kept: e.g. pattern com.x.Foo and source id 42 give com.x.Foo#42,
            // and the id read at this first call stays in the key.
            cacheKey = pattern + '#' + sourceError.getId();
        }
        return cacheKey;
    }

    @Override
    public String getDisplayName() {
        return errorName;
    }

    @Override
    public String getDescription() {
        return sourceError.getDescription();
    }
}
