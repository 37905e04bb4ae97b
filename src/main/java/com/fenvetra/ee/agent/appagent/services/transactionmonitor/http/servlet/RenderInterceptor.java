/*
 * Acts at method begin only and passes no state on. Each call records one string made of the class
 * and method names joined by a dot, so class ReportView and method render give ReportView.render.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Records the view a servlet renders (its class and method). The servlet monitor binds it under a hidden host class and method (ServletTransactionMonitor);
 * what it sees goes into the current transaction's snapshot data under "render".
 */
public class RenderInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        ServletRequestCollector.record("render", className + "." + methodName);
        // Null begin state, since nothing is needed once the call ends.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }
}
