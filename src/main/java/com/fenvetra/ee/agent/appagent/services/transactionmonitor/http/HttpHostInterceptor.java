/*
 * On entry to the bound method, hands its first argument to ServletRequestCollector under the key
 * "host"; it keeps no state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRequestCollector;

/**
 * Records the host argument of an HTTP include call. The servlet monitor binds it under a hidden host class and method (ServletTransactionMonitor);
 * what it sees goes into the current transaction's snapshot data under "host".
 */
public class HttpHostInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // Arguments arrive only because shouldPassParamsToOnMethodBegin returns true. A call with
        // no arguments records nothing, and a null first argument is recorded as null.
        if (params != null && params.length > 0) {
            ServletRequestCollector.record("host", params[0]);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
