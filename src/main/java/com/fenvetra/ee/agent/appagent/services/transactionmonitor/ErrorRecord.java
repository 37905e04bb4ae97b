/*
 * The base for captured errors. Subclasses supply the type, signature, key, description and
 * message. The remaining accessors derive from these unless overridden: display and detail name
 * come from the key, and details and detail value come from the description. The id and the flag
 * are volatile, so a value set on one thread is seen on others.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * An error the agent captured (a throwable, a logger message, an HTTP error code or page, the stack trace of
 * another error). The controller registers each distinct error under its key and returns an id: -1 while it is
 * unknown, -3 when the controller suppressed it.
 */
public abstract class ErrorRecord {

    /**
     * Starts at -1, the unknown id, and keeps it until setId stores the controller's answer.
     */
    private volatile long id = -1L;
    private volatile boolean flagged;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public abstract ErrorType getErrorType();

    /** What makes two occurrences the same error, until the controller has given it an id. */
    public abstract ErrorSignature getSignature();

    /** The name the error is registered under. */
    public abstract String getKey();

    public String getDisplayName() {
        return getKey();
    }

    public abstract String getDescription();

    public abstract String getMessage();

    /** The detail shown with the error in a transaction or an exit call. */
    public String getDetails() {
        return getDescription();
    }

    /** The HTTP status code the error stands for, 0 for other errors. */
    public int getCode() {
        return 0;
    }

    /** How many occurrences the record stands for. */
    public int getCount() {
        return 1;
    }

    /** Whether the error counts in the error metrics and events. */
    public boolean isReportedAsError() {
        return true;
    }

    public String getDetailName() {
        return getDisplayName();
    }

    public Object getDetailValue() {
        return getDetails();
    }

    public String toSerializedString() {
        // For example, id 42 and display name NullPointerException give
        // "42,NullPointerException;".
        return getId() + "," + getDisplayName() + ';';
    }

    @Override
    public String toString() {
        // Reads the field directly rather than calling getId(), so a subclass that overrides getId
        // does not change this text.
        return getErrorType() + "[" + getKey() + ", id=" + id + ']';
    }
}
