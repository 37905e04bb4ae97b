/*
 * Subclasses decide how the Method is found, and callers see only the result.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import java.lang.reflect.Method;

/**
 * Finds the method a runbook step calls.
 */
public abstract class MethodLocator {

    public abstract Method getMethod();
}
