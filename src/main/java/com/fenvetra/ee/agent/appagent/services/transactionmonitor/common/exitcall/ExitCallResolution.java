/*
 * Value pair produced by ExitCallResolver. It holds the rule's argument index in the rule's own
 * string form and the string form of that argument. EntryInterceptor parses the index back to an
 * int to reach the argument object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * A call resolved by its exit-call rule: the index of the argument that carries the call and that argument's value,
 * which names the backend.
 */
public class ExitCallResolution {

    private final String paramIndex;
    private final String value;

    public ExitCallResolution(String paramIndex, String value) {
        this.paramIndex = paramIndex;
        this.value = value;
    }

    public String getParamIndex() {
        return paramIndex;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        // Renders as index=value; for example, argument 2 whose value prints as orders gives
        // 2=orders.
        return paramIndex + "=" + value;
    }
}
