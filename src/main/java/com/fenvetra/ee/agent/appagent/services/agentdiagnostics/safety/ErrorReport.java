/*
 * An immutable pair of strings. getKey joins them with a slash, so logger "a.B" and class
 * "java.io.IOException" give "a.B/java.io.IOException", and ErrorRules puts the site code in front
 * of that key.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * An error the agent's own logger reported, as AgentErrorHandler registers it with ErrorRules: the logger's name and
 * the class of the throwable.
 */
public final class ErrorReport {

    private final String loggerName;
    private final String errorClassName;

    public ErrorReport(String loggerName, String errorClassName) {
        this.loggerName = loggerName;
        this.errorClassName = errorClassName;
    }

    /** The key the report's errors are counted under. */
    public String getKey() {
        return loggerName + '/' + errorClassName;
    }
}
