/*
 * Runs a page parser rule as soon as a bound page method begins. The handle stored for the site
 * gives a rule id, and that id selects the EumRule to apply. The rule applies the configured
 * script, with context, to the object chosen the same way as for servlet rules. All the work
 * happens in the begin callback, because no end callback is used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * A parser rule on a page method (EUMRuleManager): the rule writes the EUM script followed by the EUM metadata of
 * the request ({@link EumRule#applyWithContext}) into the object the rule names.
 */
public class PageRuleInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // Both lookups can come back empty, when no handle is bound at this site or no rule has
        // the id. In either case the method runs unchanged and the callback just returns.
        EumInvoker invoker = EumInvoker.handleFor(siteId, getClass(), EumInvoker.class);
        EumRule rule = invoker == null ? null : EumRule.getRule(invoker.getRuleId());
        if (rule != null) {
            // Target selection is shared with ServletRuleInterceptor, so the first parameter index
            // of the rule picks an argument the same way on both kinds of rule.
            rule.applyWithContext(ServletRuleInterceptor.target(rule, invokedObject, params),
                    EumConfigManager.getInstance().getInjectedScript());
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
        // Arguments must reach the begin callback, because the rule's target may be one of them.
        return true;
    }
}
