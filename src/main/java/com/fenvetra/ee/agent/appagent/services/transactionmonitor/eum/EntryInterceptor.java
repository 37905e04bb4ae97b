/*
 * At method begin, looks up the injection rule bound at the call site. Unless that rule is
 * disabled, it writes the EUM script to the first argument when that is a Writer, otherwise to the
 * receiver. ExitInterceptor shares the write method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

import java.io.IOException;
import java.io.Writer;

/**
 * An injection rule (EUMRuleManager) run at method begin: the EUM script is written to the writer the method
 * gets (its first argument) or is called on.
 */
public class EntryInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        FixedInjectionRule rule = EumInvoker.handleFor(siteId, getClass(), FixedInjectionRule.class);
        // With no rule bound at the site the script is still written; only a rule that is present
        // and disabled stops it.
        if (rule == null || rule.isEnabled()) {
            write(params != null && params.length > 0 && params[0] instanceof Writer ? params[0] : invokedObject);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }

    /** Writes the EUM script to the target when it is a writer and injection is on. */
    static void write(Object target) {
        EumConfigManager config = EumConfigManager.getInstance();
        String script = config.getInjectedScript();
        // Nothing is written when the target is not a Writer, when there is no script or when
        // injection is inactive.
        if (target instanceof Writer && script != null && config.isInjectionActive()) {
            try {
                ((Writer) target).write(script);
            } catch (IOException e) {
                EumRule.getLogger().debug("EUM script not written", e);
            }
        }
    }
}
