/*
 * Applies a servlet parser rule when a bound servlet method begins. The site's handle supplies a
 * rule id, the rule is looked up, and it writes the injected script into its target. The static
 * target helper is also used by PageRuleInterceptor, so both rule kinds resolve their target the
 * same way.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * A parser rule on a servlet method (EUMRuleManager): the rule ({@link EumRule}, by the id its binding carries)
 * writes the EUM script into the object the rule names (an argument, or the object called).
 */
public class ServletRuleInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // A missing handle or an unknown rule id leaves the call untouched.
        EumInvoker invoker = EumInvoker.handleFor(siteId, getClass(), EumInvoker.class);
        EumRule rule = invoker == null ? null : EumRule.getRule(invoker.getRuleId());
        if (rule != null) {
            // Only the script is passed here; the page rule uses applyWithContext instead.
            rule.applyValue(target(rule, invokedObject, params), EumConfigManager.getInstance().getInjectedScript());
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }

    /** The object a rule writes to: the argument its index names, else the object called. */
    static Object target(EumRule rule, Object invokedObject, Object[] params) {
        int[] indexes = rule.getParamIndexes();
        // Only the first index counts. For example, indexes {1} with three arguments returns
        // params[1]. Indexes {5}, an empty array, a negative index or null params all fall back to
        // the invoked object.
        if (indexes != null && indexes.length > 0 && params != null && indexes[0] >= 0 && indexes[0] < params.length) {
            return params[indexes[0]];
        }
        return invokedObject;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Arguments must be passed in, since the target may be one of them.
        return true;
    }
}
