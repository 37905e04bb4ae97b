/*
 * Gives interceptors a pair of callbacks that take plain arguments, and bridges
 * AMethodInterceptor's environment-based callbacks onto them. Three flags, all off by default,
 * decide whether end is called, whether begin sees the arguments and whether end sees the return
 * value; subclasses override them to opt in. getDelegator names the dispatcher that
 * InterceptorTransformers records for inline weaving.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * An interceptor that the dispatcher calls without building a MethodExecutionEnvironment: begin gets the invoked
 * object, the dotted class name, the method name, the arguments and the site id, and returns a state that end gets
 * back first, followed by the invoked object, the names, the arguments, the exception thrown, the return value and
 * the site id. Loaded from the boot class path, beside the dispatcher.
 */
public abstract class AFastMethodInterceptor extends AMethodInterceptor {

    public abstract Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         int siteId);

    public abstract void onMethodEnd(Object beginState, Object invokedObject, String className, String methodName,
                                     Object[] paramValues, Throwable thrownException, Object returnValue, int siteId);

    public abstract int getInterceptorId();

    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    /** The dispatcher class whose woven calls reach this interceptor. */
    public Class getDelegator() {
        // Subclasses may override this to route their woven calls through another dispatcher.
        return BaseMethodInterceptorDelegatorBoot.class;
    }

    public void onMethodBegin(MethodExecutionEnvironment env) {
        // The environment carries no site id, so -1 is passed; the arguments go through only when
        // the flag is on, otherwise null.
        env.setBeginState(onMethodBegin(env.getInvokedObject(), env.getClassName(), env.getMethodName(),
                shouldPassParamsToOnMethodBegin() ? env.getParamValues() : null, -1));
    }

    public void onMethodEnd(MethodExecutionEnvironment env) {
        if (shouldCallOnMethodEnd()) {
            // Unlike begin, end always receives the arguments, along with the state that begin
            // stored in the environment; the return value is null unless its flag is on.
            onMethodEnd(env.getBeginState(), env.getInvokedObject(), env.getClassName(), env.getMethodName(),
                    env.getParamValues(), env.getThrownException(),
                    shouldPassReturnValueToOnMethodEnd() ? env.getReturnValue() : null, -1);
        }
    }
}
