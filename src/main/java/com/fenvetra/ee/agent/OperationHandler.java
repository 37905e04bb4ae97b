/*
 * Contract for one runnable agent operation: it receives the operation's name, its arguments by
 * name and the controller's operation object, and returns a runbook result.
 */
package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.runbook.RunbookResult;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.Map;

/**
 * An agent operation the controller can ask a node to run (a runbook).
 */
public interface OperationHandler {

    RunbookResult execute(String operationName, Map<String, String> arguments, AppAgentOperation operation);
}
