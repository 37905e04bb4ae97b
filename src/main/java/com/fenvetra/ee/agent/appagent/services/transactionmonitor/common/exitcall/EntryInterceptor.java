/*
 * Entry-point variant of ExitInterceptor. It records the exit call the same way, but reports
 * itself as an entry point. It also replaces the refusing injectCorrelation: it resolves the
 * call's exit-call rule and attaches a correlation header to the argument that rule names. A
 * receiver of that object can then read the header back through ObjectNameResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;

/**
 * The exit call of a non-terminal exit-call rule's method (bound by ExitCallRuleBinder), whose callee goes on in
 * another transaction: recorded as {@link ExitInterceptor} records it, and the call's correlation header rides on the
 * rule's argument ({@link ObjectNameResolver}) to the method that receives it (CustomReceiverExitCallInterceptor).
 */
public class EntryInterceptor extends ExitInterceptor {

    @Override
    protected boolean isEntryPoint() {
        return true;
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment environment, TransactionContext5 transactionContext) {
        ExitCallResolution resolution = ExitCallResolver.resolve(environment);
        // No matching rule, or no usable argument at the rule's index, means nothing is attached
        // and the call goes on without correlation.
        if (resolution == null) {
            return;
        }
        // resolve has already checked that the parsed index is within the parameter array and that
        // the value there is non-null, so this index is valid and carrier is non-null.
        Object carrier = environment.getParamValues()[Integer.parseInt(resolution.getParamIndex())];
        // With a transaction, the header is that transaction's context with an exit point appended
        // (passing a null exit-call context). Without one, the no-correlation header rides on the
        // object instead.
        ObjectNameResolver.attach(carrier, transactionContext != null
                ? TransactionDefinitionSet.appendExitPoint(transactionContext, (ExitCallContext2) null)
                : TransactionDefinitionSet.getNoCorrelationHeader());
    }
}
