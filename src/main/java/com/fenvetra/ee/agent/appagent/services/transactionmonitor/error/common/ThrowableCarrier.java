/*
 * Presents an ErrorContext as an error record of type THROWABLE. The signature, key, name,
 * description, message and details are all read from the context on each call, and the record adds
 * only its own flags. The constructor links the context back to this record, so each can reach the
 * other. The reportable flag alone decides isReportedAsError, and the stack-trace error is kept
 * here once the collector creates it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorContext;

/** The error record of a throwable (thrown, logged, or reported by a language agent), built on its context. */
public class ThrowableCarrier extends ErrorRecord {

    private final ErrorContext errorContext;
    /**
     * The volatile flags make a write on one thread visible to reads on other threads.
     */
    private volatile boolean outsideTransaction;
    private volatile boolean reportable = true;
    private volatile StackTraceErrorInfo stackTraceError;

    public ThrowableCarrier(ErrorContext errorContext) {
        this.errorContext = errorContext;
        // Registers this record on the context; a context handed to a second carrier would point
        // only to the latest one.
        errorContext.setThrowableRecord(this);
    }

    public ErrorContext getErrorContext() {
        return errorContext;
    }

    public void setOutsideTransaction(boolean outsideTransaction) {
        this.outsideTransaction = outsideTransaction;
    }

    /** False when an ignore rule matched the throwable: it stays with the transaction but is not counted. */
    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    @Override
    public boolean isReportedAsError() {
        return reportable;
    }

    /** The registration of this error's stack trace, once the collector made one. */
    public void setStackTraceError(StackTraceErrorInfo stackTraceError) {
        this.stackTraceError = stackTraceError;
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.THROWABLE;
    }

    @Override
    public ErrorSignature getSignature() {
        // Taken from the context, so a subclass such as ErrorLogEntry can supply its own
        // signature.
        return errorContext.getSignature();
    }

    @Override
    public String getKey() {
        return errorContext.getKey();
    }

    @Override
    public String getDisplayName() {
        return errorContext.getDisplayName();
    }

    @Override
    public String getDescription() {
        return errorContext.getDescription();
    }

    @Override
    public String getMessage() {
        return errorContext.getMessage();
    }

    @Override
    public String getDetails() {
        return errorContext.getDetails();
    }
}
