/*
 * Built only through succeeded() or failed(), so the outcome is fixed. getData returns the live,
 * insertion-ordered map that callers fill in, and toString prints it as, for example, "succeeded
 * {a=1, b=2}".
 */
package com.fenvetra.ee.agent.runbook;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a runbook: whether it succeeded, and the named values it reports.
 */
public final class RunbookResult {

    private final boolean succeeded;
    private final Map<String, String> data = new LinkedHashMap<String, String>();

    private RunbookResult(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public static RunbookResult succeeded() {
        return new RunbookResult(true);
    }

    public static RunbookResult failed() {
        return new RunbookResult(false);
    }

    public boolean isSuccess() {
        return succeeded;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return (succeeded ? "succeeded " : "failed ") + data;
    }
}
