/*
 * A mutable holder filled by setters with no checks. Every field starts at its default, false or
 * null, so a result nobody filled in reads as a failure with no target, message or error.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * The outcome of one JMX operation: whether it succeeded, on what target, with what message, result or error.
 */
public class OperationResult {

    private boolean success;
    private String target;
    private String message;
    /**
     * The result is kept as text, not as the raw JMX value.
     */
    private String result;
    /**
     * Stays null unless a setter records an error.
     */
    private Throwable throwable;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
