/*
 * Clears the thread's incoming correlation header when the intercepted invocation ends, whether it
 * returned or threw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Bound by the detector's Spring RMI rule set on a remote invocation's invoke method: when the invocation returns, it
 * unbinds from the thread the incoming correlation header that the server-side interceptors bound to it
 * ({@link RmiEventSink}), so that a pooled remoting thread carries none into its next call.
 */
public class RmiUnbindInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int siteId) {
        // No begin state is needed, and the end callback ignores every argument.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
        // Runs unconditionally, so even a failed invocation leaves the thread with no header.
        RmiEventSink.getInstance().clear();
    }
}
