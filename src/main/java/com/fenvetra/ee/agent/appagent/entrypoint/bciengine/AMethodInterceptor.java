package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * An interceptor that the engine calls at the start and at the end of each method that a binding of it matches,
 * with one MethodExecutionEnvironment for the call.
 * Loaded from the boot class path, beside the dispatcher.
 */
public abstract class AMethodInterceptor {

    public abstract void onMethodBegin(MethodExecutionEnvironment env);

    public abstract void onMethodEnd(MethodExecutionEnvironment env);

    public abstract String getName();

    public abstract String getDescription();

    /** Interceptors of one method run in ascending priority at its start and in the reverse order at its end. */
    public int getPriority() {
        return 1000;
    }
}
