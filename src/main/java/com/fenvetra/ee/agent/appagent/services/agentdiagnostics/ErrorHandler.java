/*
 * Implementations receive each error's message, throwable and log4j level, and report through the
 * flag whether an error has been taken already.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import org.apache.log4j.Level;

/**
 * Takes the errors the agent's own code logs, without letting a failure in doing so reach the caller.
 */
public interface ErrorHandler {

    void safeHandleError(Object message, Throwable t, Level level);

    /** @return whether an error was handled already. */
    boolean safeIsHandleErrorAlreadyCalled();
}
