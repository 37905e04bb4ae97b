/*
 * Backs a dynamic proxy: every method called on the proxy, including toString and the other Object
 * methods, is invoked reflectively on the one real Instrumentation.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands the agents run by the multi-agent manager the JVM's instrumentation: every call goes to the host agent's
 * instrumentation.
 */
class InstrumentationProxyHandler implements InvocationHandler {

    private final Instrumentation instrumentation;
    private final Logger logger;

    InstrumentationProxyHandler(Instrumentation instrumentation, Logger logger) {
        this.instrumentation = instrumentation;
        this.logger = logger;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The check keeps the message from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("instrumentation call from an agent: " + method.getName());
        }
        try {
            return method.invoke(instrumentation, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the caller gets the exception the real method
            // threw.
            throw e.getCause();
        }
    }
}
