/*
 * Static helper that finds the exit-call rule matching the current method call. It takes the
 * argument at the rule's index from the call's parameters and returns it, with that index, as an
 * ExitCallResolution.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Resolves a call of a method that an exit-call rule names (ExitCallRuleMatcher) to the rule's argument.
 */
public final class ExitCallResolver {

    private ExitCallResolver() {
    }

    /** The rule's argument of the call, or null when no rule names the method or the call has no such argument. */
    public static ExitCallResolution resolve(MethodExecutionEnvironment environment) {
        ExitCallRule rule = ExitCallRuleMatcher.findRule(environment);
        if (rule == null) {
            return null;
        }
        // The rule keeps its index as a string; a non-numeric value makes parseInt throw
        // NumberFormatException here.
        int index = Integer.parseInt(rule.getParamIndex());
        Object[] params = environment.getParamValues();
        // A missing parameter array, a negative or too-large index, or a null argument all give
        // null. For example, index 3 with two arguments returns null.
        if (params == null || index < 0 || index >= params.length || params[index] == null) {
            return null;
        }
        // The original index string is kept rather than the parsed int, and the argument is turned
        // into text with String.valueOf.
        return new ExitCallResolution(rule.getParamIndex(), String.valueOf(params[index]));
    }
}
