/*
 * Adapts the fast-interceptor begin and end calls to two abstract hooks and passes each hook the
 * site id unchanged. Subclasses reach the agent context through a supplier that is installed once,
 * statically, for all interceptors. Each instance copies that supplier's value into its own
 * context field only when initAgentContext runs, so a provider installed later is not seen until
 * that method runs again. Errors a subclass catches are logged through one shared helper.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import org.apache.log4j.Logger;

import java.util.function.Supplier;

/**
 * The base of the agent's fast interceptors: the dispatcher's begin and end calls reach the onMethodBeginTracked
 * and onMethodEndTracked hooks, end getting first the state that begin returned.
 */
public abstract class AbstractBciInterceptor extends AFastMethodInterceptor {

    /**
     * volatile, so a provider installed on one thread is seen by interceptors on others. It is
     * shared by every subclass.
     */
    private static volatile Supplier<Object> contextProvider;

    /** The agent context the interceptor works in (the transaction monitor), set by initAgentContext. */
    protected Object context;

    /** Installed by the service that owns the agent context, for the interceptors to find it. */
    public static void setContextProvider(Supplier<Object> provider) {
        contextProvider = provider;
    }

    protected void initAgentContext() {
        // Read once into a local, so the null check and get use the same supplier even if another
        // thread replaces it in between. With no provider, context keeps its previous value, null
        // at first.
        Supplier<Object> provider = contextProvider;
        if (provider != null) {
            context = provider.get();
        }
    }

    /** Logs an error that an interceptor caught, with the call it happened in. */
    protected static void handleInterceptorError(Object invokedObject, String className, String methodName,
                                                 Object[] params, boolean debugEnabled, Object transaction,
                                                 String message, Throwable t, Logger logger) {
        // The error is always logged at ERROR. The debug line, which adds the transaction, is
        // written only when the caller passes debugEnabled as true.
        String call = MethodExecutionEnvironment.toString(invokedObject, className, methodName, params);
        logger.error(message + ' ' + call, t);
        if (debugEnabled) {
            logger.debug(message + ' ' + call + " in " + transaction);
        }
    }

    public abstract Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, int siteId);

    public abstract void onMethodEndTracked(Object beginState, Object invokedObject, String className,
                                            String methodName, Object[] paramValues, Throwable thrownException,
                                            Object returnValue, int siteId);

    /**
     * Not final, so a subclass that overrides it bypasses onMethodBeginTracked entirely; the same
     * holds for onMethodEnd.
     */
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int siteId) {
        return onMethodBeginTracked(invokedObject, className, methodName, paramValues, siteId);
    }

    public void onMethodEnd(Object beginState, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
        onMethodEndTracked(beginState, invokedObject, className, methodName, paramValues, thrownException,
                returnValue, siteId);
    }

    /** The interceptor's class name, unless a subclass names itself. */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }

    /** Not one of the fast interceptors' ids unless a subclass gives one: the engine finds it by its class. */
    @Override
    public int getInterceptorId() {
        return -1;
    }
}
