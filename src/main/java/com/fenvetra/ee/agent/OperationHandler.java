package com.fenvetra.ee.agent;

/**
 * An agent operation the controller can ask a node to run (a runbook).
 */
public interface OperationHandler {
}
