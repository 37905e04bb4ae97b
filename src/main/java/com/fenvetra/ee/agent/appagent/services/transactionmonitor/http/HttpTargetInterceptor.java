/*
 * Records the bound method's return value through ServletRequestCollector under "target" when the
 * method ends; nothing happens at method begin.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRequestCollector;

/**
 * Records the target an HTTP include call resolves (its return value). The servlet monitor binds it under a hidden host class and method (ServletTransactionMonitor);
 * what it sees goes into the current transaction's snapshot data under "target".
 */
public class HttpTargetInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // The return value reaches this method only because both flags below return true; a null
        // return is recorded as null.
        ServletRequestCollector.record("target", returnValue);
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
}
