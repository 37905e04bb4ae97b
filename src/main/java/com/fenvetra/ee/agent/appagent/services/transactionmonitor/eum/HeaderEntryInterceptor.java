/*
 * At method begin, looks up the injection rule bound at the call site. Unless that rule is
 * disabled, it adds the thread's EUM metadata to the response the method is called on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * A header injection rule (EUMRuleManager) run at method begin: the EUM metadata goes into the response the
 * method is called on ({@link EumHeaderInterceptor#inject}).
 */
public class HeaderEntryInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        FixedInjectionRule rule = EumInvoker.handleFor(siteId, getClass(), FixedInjectionRule.class);
        // With no bound rule inject still runs; inject itself skips a null response or a thread
        // with no request.
        if (rule == null || rule.isEnabled()) {
            EumHeaderInterceptor.inject(invokedObject);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }
}
