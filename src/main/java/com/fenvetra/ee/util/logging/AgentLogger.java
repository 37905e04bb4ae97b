/*
 * Declares the logging calls of the agent's code at five levels, most with a variant that also
 * takes a throwable.
 */
package com.fenvetra.ee.util.logging;

/** The logger the agent's own code hands around; implementations write to log4j or java.util.logging. */
public interface AgentLogger {
    /**
     * Lets a caller build a costly message only when it will be written.
     */
    boolean isDebugEnabled();

    boolean isTraceEnabled();

    void trace(String message);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
