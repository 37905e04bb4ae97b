/*
 * Exposes the logger's name and a log call that takes an explicit log4j Level, so the level can be
 * chosen for each message.
 */
package com.fenvetra.ee.agent.util;

import org.apache.log4j.Level;

/**
 * The logger whose errors the agent's error handler checks against its suppression rules before they are logged.
 */
public interface ErrorLogger {

    String getName();

    boolean isDebugEnabled();

    void debug(String message);

    void log(Object message, Throwable t, Level level);
}
