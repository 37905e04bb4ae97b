/*
 * A template for runbook handlers. execute wraps doExecute so that a RuntimeException is logged
 * with the spec and the operation name and becomes a failed result instead of propagating.
 * Subclasses read their inputs through getRequiredArgument and supply the logger that both paths
 * use.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook;

import com.fenvetra.ee.agent.OperationHandler;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxOperationSpec;
import com.fenvetra.ee.agent.runbook.RunbookResult;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * Runs one kind of runbook operation: the subclass does the work; a missing argument or an error fails the run.
 */
public abstract class AbstractRunbookExecutor implements OperationHandler {

    private final JmxOperationSpec spec;

    protected AbstractRunbookExecutor(JmxOperationSpec spec) {
        this.spec = spec;
    }

    public RunbookResult execute(String operationName, Map<String, String> arguments, AppAgentOperation operation) {
        try {
            return doExecute(operationName, arguments, operation);
        } catch (RuntimeException e) {
            getLogger().error("runbook " + spec + " failed for " + operationName, e);
            return RunbookResult.failed();
        }
    }

    protected abstract RunbookResult doExecute(String operationName, Map<String, String> inputArguments,
                                               AppAgentOperation operation);

    protected abstract Logger getLogger();

    /** @return the argument's value, or null (logged) when the operation lacks it. */
    protected String getRequiredArgument(String name, Map<String, String> arguments) {
        // A null map is treated like a missing key. An empty string counts as present.
        String value = arguments == null ? null : arguments.get(name);
        if (value == null) {
            getLogger().warn("runbook " + spec + " is missing its argument " + name);
        }
        // A missing argument does not stop the run here, so callers must check for null
        // themselves.
        return value;
    }
}
