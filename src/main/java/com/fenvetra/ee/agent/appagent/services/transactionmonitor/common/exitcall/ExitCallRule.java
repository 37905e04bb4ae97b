package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A method that a custom exit call leaves through: its class (matched as the match type says) and name, and the
 * index of the argument that carries the call (its value names the backend, and the correlation header rides on it
 * to the receiver). A terminal rule's call ends at a backend that continues no transaction.
 */
public class ExitCallRule {

    private final POJOMatchType matchType;
    private final String className;
    private final String methodName;
    private final String paramIndex;
    private final boolean terminal;

    public ExitCallRule(POJOMatchType matchType, String className, String methodName, String paramIndex, boolean terminal) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.paramIndex = paramIndex;
        this.terminal = terminal;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getParamIndex() {
        return paramIndex;
    }

    public boolean isTerminal() {
        return terminal;
    }
}
