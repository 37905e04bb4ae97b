/*
 * Wraps an exit call's details with a validity flag that hides them once it is cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** An exit call a transaction is waiting on, with its details; it lapses once the call is over. */
public class ExitCallEntry {

    private final TransactionDetails exitCallInfo;
    private volatile boolean valid = true;

    public ExitCallEntry(TransactionDetails exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public TransactionDetails getExitCallInfo() {
        // After setValid(false) the details read as null; the volatile flag makes the change
        // visible to other threads at once.
        return valid ? exitCallInfo : null;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
