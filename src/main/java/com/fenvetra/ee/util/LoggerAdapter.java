/*
 * Maps the agent's log levels onto java.util.logging: trace to FINEST, debug to FINE, info to
 * INFO, warn to WARNING and error to SEVERE, so isDebugEnabled is also true whenever FINEST is
 * enabled.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** {@link AgentLogger} over a java.util.logging Logger. */
public class LoggerAdapter implements AgentLogger {
    /**
     * Every call goes to this logger; its level and handlers decide what is written.
     */
    private final Logger logger;

    public LoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    /**
     * KernelContext and ServiceClassLoader test this before building their debug messages.
     */
    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public void trace(String message) {
        logger.finest(message);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void debug(String message, Throwable t) {
        logger.log(Level.FINE, message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable t) {
        logger.log(Level.INFO, message, t);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
