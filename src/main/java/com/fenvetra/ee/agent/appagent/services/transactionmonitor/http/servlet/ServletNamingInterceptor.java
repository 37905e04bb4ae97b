/*
 * Acts only at method begin and keeps no state of its own; it changes, in place, the request data
 * held by the thread context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

/**
 * Servlet-based naming: when the servlet method a naming or dispatch rule names runs (ServletTransactionMonitor's
 * naming, custom naming and dispatch rules), the servlet request the thread serves takes that servlet as its
 * target, so that matching and naming see the servlet that handles it.
 */
public class ServletNamingInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        HttpRequestData request = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getRequestData();
        // Nothing changes when the thread has no request data, when the method is static so there
        // is no invoked object, or when the request data holds no container request.
        if (request != null && invokedObject != null && request.getRequest() != null) {
            // Reattaches the same container request, so only the target object and the class name
            // change.
            request.attach(request.getRequest(), invokedObject, className);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }
}
