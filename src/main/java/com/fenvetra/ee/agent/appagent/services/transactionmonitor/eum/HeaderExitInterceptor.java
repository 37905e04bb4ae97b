/*
 * When the bound method returns, adds the thread's EUM metadata to the receiver through
 * EumHeaderInterceptor.inject, unless the site's rule is disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * A header injection rule (EUMRuleManager) run when the method returns: the EUM metadata goes into the response
 * the method was called on ({@link EumHeaderInterceptor#inject}).
 */
public class HeaderExitInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        FixedInjectionRule rule = EumInvoker.handleFor(siteId, getClass(), FixedInjectionRule.class);
        // The lookup is by this class, so only a binding of HeaderExitInterceptor supplies the
        // rule.
        if (rule == null || rule.isEnabled()) {
            EumHeaderInterceptor.inject(invokedObject);
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Turns on the end callback, where all the work happens.
        return true;
    }
}
