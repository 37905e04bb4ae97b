/*
 * Mutable success flag and message, starting successful with no message. toString prints "true" on
 * success, otherwise the message, which shows as "null" if none was set. Only setSuccess ever sets
 * the flag back to true.
 */
package com.fenvetra.ee.agent.util.reflect;

/**
 * Outcome of a reflective read that does not throw: success until a failure is recorded with its message.
 */
public class ReflectionResult {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorText() {
        return message;
    }

    @Override
    public String toString() {
        return success ? String.valueOf(success) : String.valueOf(message);
    }
}
