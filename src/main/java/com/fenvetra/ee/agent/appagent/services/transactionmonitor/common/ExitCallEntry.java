package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** An exit call a transaction is waiting on, with what is known of its target; it lapses once the call is over. */
public class ExitCallEntry {

    private final ExitCallInfo exitCallInfo;
    private volatile boolean valid = true;

    public ExitCallEntry(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public ExitCallInfo getExitCallInfo() {
        return valid ? exitCallInfo : null;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
