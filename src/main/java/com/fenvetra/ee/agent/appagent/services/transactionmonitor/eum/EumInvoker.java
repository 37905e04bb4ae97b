/*
 * Binds an EUM rule's interceptor, or the marker interceptor when the rule gives none, to the
 * rule's match criteria. The binding is its own handle, so the rule id travels with it. handleFor
 * lets an interceptor find the handle that its own binding carries at a call site.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/**
 * The binding of an {@link EumRule} (EumRule.createInvoker): the rule's interceptor (the marker interceptor when the
 * rule names none) on the rule's methods, carrying the rule's id to the interceptor as its handle.
 */
public class EumInvoker extends InterceptorBinding implements InterceptorHandle {

    private final int ruleId;

    public EumInvoker(MatchCriteria2 criteria, Class<?> markerInterceptor, int ruleId,
                      Class<? extends AbstractBciInterceptor> interceptorClass) {
        super(criteria, interceptorClass != null ? interceptorClass : markerInterceptor);
        this.ruleId = ruleId;
        // Registers this object as its own handle, so handleFor can return it as an EumInvoker.
        setConfig(this);
    }

    public int getRuleId() {
        return ruleId;
    }

    /** The handle of the given type that a binding of this interceptor class carries at the site, or null. */
    static <T> T handleFor(int siteId, Class<?> interceptorClass, Class<T> handleType) {
        InstrumentationEntry entry = TransactionMonitorService3.getTransactionMonitor().getBciEngine()
                .getInterceptorRegistry().getInterceptor(siteId);
        if (entry != null) {
            for (InterceptorBinding binding : entry.getBindings()) {
                // The interceptor class must match exactly, so a subclass's binding is not found.
                // The first matching binding wins, and null means none matched.
                if (binding.getInterceptorClass() == interceptorClass && handleType.isInstance(binding.getHandle())) {
                    return handleType.cast(binding.getHandle());
                }
            }
        }
        return null;
    }
}
