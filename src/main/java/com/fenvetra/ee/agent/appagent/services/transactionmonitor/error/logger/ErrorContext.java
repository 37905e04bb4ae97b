/*
 * Holds an ErrorReport built from a throwable, its detail and an optional context string, and
 * serves the error record's fields from that report. The report gets this context as its listener,
 * and a ThrowableCarrier registers itself here, so report, context and record are linked.
 * formatClassName and formatName are hooks that subclasses override to rename entries of the
 * chain.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ThrowableSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RootCauseConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableCarrier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;

/**
 * A captured throwable with the detail it was reported with: its report (snapshot of the throwable and its causes)
 * gives the error's key (the chain of class names), its name (the chain of simple names), description, details and
 * stack trace.
 */
public class ErrorContext {

    private final ErrorReport report;
    private volatile ThrowableCarrier throwableRecord;

    public ErrorContext(Throwable throwable, String detail) {
        this(throwable, detail, null);
    }

    protected ErrorContext(Throwable throwable, String detail, String context) {
        this.report = new ErrorReport(throwable, detail, context);
        // This is passed before the constructor finishes, so a subclass's own fields are not yet
        // set at this point.
        this.report.setListener(this);
    }

    public ErrorReport getReport() {
        return report;
    }

    /** The error record made of this context. */
    public ThrowableCarrier getThrowableRecord() {
        return throwableRecord;
    }

    public void setThrowableRecord(ThrowableCarrier throwableRecord) {
        this.throwableRecord = throwableRecord;
    }

    public ErrorSignature getSignature() {
        // The report's collector serves as the signature.
        return report.getCollector();
    }

    public String getKey() {
        return report.getClassNames();
    }

    public String getDisplayName() {
        return report.getSimpleNames();
    }

    /** The headline (detail, class and message), then the first frames of the root cause. */
    public String getDescription() {
        StringBuilder description = new StringBuilder(report.getHeadlineText());
        ThrowableSnapshot rootCause = report.getRoot();
        // Follows causes to the innermost one; only its frames are printed.
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        StackTraceElement[] frames = rootCause.getStackTrace();
        // e.g. 12 frames with limit 5 give 5 lines, 3 frames give 3 lines, and limit 0 leaves the
        // headline only.
        int count = Math.min(frames.length, RootCauseConfig.getMaxFrames());
        for (int i = 0; i < count; i++) {
            description.append("\n\tat ").append(frames[i]);
        }
        return description.toString();
    }

    public String getMessage() {
        return report.getMessages();
    }

    public String getDetails() {
        return report.getDetails();
    }

    /** The stack trace text reported for the error registered under the id. */
    public String getStackTrace(long errorId) {
        // Delegates to the report on every call; nothing is stored here.
        return report.renderReport(errorId);
    }

    public String formatClassName(ThrowableSnapshot snapshot) {
        return snapshot.getClassName();
    }

    public String formatName(ThrowableSnapshot snapshot) {
        return snapshot.getSimpleName();
    }
}
