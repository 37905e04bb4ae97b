/*
 * On entry to the bound method, records its first two arguments as one name=value string through
 * ServletRequestCollector under "header".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRequestCollector;

/**
 * Records a response header as it is set (name and value arguments). The servlet monitor binds it under a hidden host class and method (ServletTransactionMonitor);
 * what it sees goes into the current transaction's snapshot data under "header".
 */
public class HttpHeaderInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // Needs at least two arguments, and fewer records nothing. The values are joined by string
        // concatenation, so a null shows as the text null; for example, (X-Id, null) gives
        // X-Id=null.
        if (params != null && params.length > 1) {
            ServletRequestCollector.record("header", params[0] + "=" + params[1]);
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
