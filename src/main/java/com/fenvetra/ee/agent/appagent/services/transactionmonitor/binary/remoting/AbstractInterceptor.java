/*
 * Entry-point interceptor base for binary remoting. It reports BINARY_REMOTING as its type and
 * folds a subclass's isEnabled switch into the policy check. Each transaction is built from an
 * EjbInvocationContext kept on the transaction context, which is created and set as the entry
 * point on first use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * The entry base of the binary remoting servers (Thrift, CQL): the served call is the entry point, kept on the
 * thread's context as an invocation like a POJO entry's, of type BINARY_REMOTING. A subclass whose check is off
 * ({@link #isEnabled()} false) lets every call through; otherwise the handler's policy and the subclass's
 * matchesInterceptedCall decide.
 */
public abstract class AbstractInterceptor extends AbstractEntryPointInterceptor {

    /** Whether the subclass's own per-call check (matchesInterceptedCall) applies. */
    protected abstract boolean isEnabled();

    @Override
    protected boolean isPolicyDisabled() {
        // When the subclass reports itself disabled, this returns true at once and the parent's
        // policy is not consulted. Otherwise the parent's answer stands.
        return !isEnabled() || super.isPolicyDisabled();
    }

    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 transactionContext, Object object, String className,
                                                    String methodName, Object[] params, int selector) {
        // The invocation context is looked up by its class, so a context that already has one
        // reuses it.
        EjbInvocationContext invocation = (EjbInvocationContext) transactionContext.getContext(EjbInvocationContext.class);
        if (invocation == null) {
            // First call on this context: a new invocation context is created and registered as
            // the entry point, so later lookups find it.
            invocation = new EjbInvocationContext();
            transactionContext.setEntryPoint(invocation);
        }
        // The selector argument is not used. The invocation is built from the target, class name,
        // method name and parameters.
        return invocation.createInvocation(object, className, methodName, params);
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.BINARY_REMOTING;
    }
}
