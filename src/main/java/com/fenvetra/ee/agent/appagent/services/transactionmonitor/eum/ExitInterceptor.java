/*
 * When the bound method returns, writes the EUM script through EntryInterceptor.write, to the
 * first argument when it is a Writer and otherwise to the receiver, unless the site's rule is
 * disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

import java.io.Writer;

/**
 * An injection rule (EUMRuleManager) run when the method returns: the EUM script is written to the writer the
 * method got (its first argument) or was called on.
 */
public class ExitInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        FixedInjectionRule rule = EumInvoker.handleFor(siteId, getClass(), FixedInjectionRule.class);
        // A site with no bound rule still gets the script.
        if (rule == null || rule.isEnabled()) {
            EntryInterceptor.write(params != null && params.length > 0 && params[0] instanceof Writer ? params[0] : invokedObject);
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Turns on the end callback, which is the only one that does work here.
        return true;
    }
}
