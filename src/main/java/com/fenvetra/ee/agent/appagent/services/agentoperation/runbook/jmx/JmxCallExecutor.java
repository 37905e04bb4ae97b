/*
 * execute is declared to throw Throwable, so callers must handle any failure raised by the call or
 * by the executor.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import java.util.concurrent.Callable;

/**
 * Runs the JMX calls of a {@link JmxOperation} somewhere other than the caller's thread.
 */
public interface JmxCallExecutor {

    Object execute(Callable<Object> call) throws Throwable;
}
