/*
 * Adapts a log4j Logger to AgentLogger by passing each call to the log4j method of the same name
 * and level; it adds no filtering or formatting, so the log4j logger's level and appenders decide
 * what is written.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.AgentLogger;
import org.apache.log4j.Logger;

/**
 * The agent's logger interface over a log4j logger.
 */
public class ConfigLogListener implements AgentLogger {

    private final Logger logger;

    public ConfigLogListener(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * Lets callers skip building trace messages that the log4j level would discard anyway.
     */
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(String message) {
        logger.trace(message);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
