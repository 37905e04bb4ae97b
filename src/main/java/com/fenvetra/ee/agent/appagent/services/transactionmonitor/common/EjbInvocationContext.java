/*
 * A thread reuses one such object: each createInvocation replaces the stored environment, and the
 * accessors read whichever call was set last. The field is volatile, so a call set on one thread
 * is visible to another that reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvocationContext;

/**
 * The entry data of a POJO (or EJB) call: the invoked object, its class and method, the arguments and, once the call
 * returned, its value. A thread keeps one on its context; the POJO entry points set it to each call they see.
 */
public class EjbInvocationContext implements TransactionContext2, InvocationContext {

    private volatile MethodExecutionEnvironment executionEnvironment;

    /** Sets this context to the call the entry interceptor sees and returns it as the call's entry data. */
    public TransactionContext2 createInvocation(Object invokedObject, String className, String methodName, Object[] args) {
        // Returns this same object each time, so entry data kept from an earlier call now reports
        // the newer call.
        executionEnvironment = new MethodExecutionEnvironment(invokedObject, className, methodName, args);
        return this;
    }

    public MethodExecutionEnvironment getExecutionEnvironment() {
        return executionEnvironment;
    }

    /** The value the call returned, set at the exit of the entry that created the transaction. */
    public void setReturnedValue(Object value) {
        // The field is read once into a local so that a concurrent reset between the null check
        // and the use cannot cause a NullPointerException.
        MethodExecutionEnvironment environment = executionEnvironment;
        if (environment != null) {
            environment.setReturnValue(value);
        }
    }

    public Object getReturnedValue() {
        MethodExecutionEnvironment environment = executionEnvironment;
        // Null when no call is set or after reset.
        return environment == null ? null : environment.getReturnValue();
    }

    /** Forgets the call. */
    public void reset() {
        executionEnvironment = null;
    }

    /** The thread's call data is set again for each call, so it never belongs to one transaction. */
    public boolean isBound() {
        return false;
    }
}
