/*
 * Adapts the engine's tracked begin and end callbacks to one MethodExecutionEnvironment per call.
 * Begin builds the environment and passes it to beforeExecute. End takes it back as the begin
 * state, adds the thrown exception and return value, and passes it to afterExecute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

/**
 * An interceptor that works on the whole call (the exit-call monitors, {@link AbstractExitCallMonitor}): the engine's
 * begin and end are handed on as {@link #beforeExecute} and {@link #afterExecute} with the call's
 * {@link MethodExecutionEnvironment}, which the begin returns as its state.
 */
public abstract class AbstractTransactionMonitor extends AbstractBciInterceptor {

    /** The transaction running when the call began or ended. */
    protected TransactionContext5 currentContext;

    public abstract void beforeExecute(MethodExecutionEnvironment environment);

    public abstract void afterExecute(MethodExecutionEnvironment environment);

    public abstract String getName();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        MethodExecutionEnvironment environment = new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        beforeExecute(environment);
        // Returned as the begin state, which onMethodEndTracked expects to get back as its
        // beginState argument.
        return environment;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
        // If the begin state is not an environment (null or some other object), a fresh one is
        // built from the end call's arguments. afterExecute always gets an environment, but
        // anything beforeExecute put on the original is then missing.
        MethodExecutionEnvironment environment = beginState instanceof MethodExecutionEnvironment
                ? (MethodExecutionEnvironment) beginState
                : new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        // Both outcome fields are set, even when null, before afterExecute runs, so it sees this
        // call's exception and return value.
        environment.setThrownException(thrownException);
        environment.setReturnValue(returnValue);
        afterExecute(environment);
    }
}
