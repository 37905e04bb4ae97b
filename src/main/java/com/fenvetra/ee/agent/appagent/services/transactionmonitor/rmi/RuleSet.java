/*
 * Pairs a rule-set name with its mutable binding list, which is read through the two static
 * accessors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One named group of the RMI detector's interceptor bindings: the detector fills its list and applies the whole group
 * to the engine in one instrumentation session, reporting a failure under the group's name.
 */
class RuleSet {

    private final String name;
    private final List<InterceptorBinding> bindings;

    /** A group of the given detector; its bindings start with the given ones, or none when null. */
    RuleSet(TransactionMonitorListener detector, String name, List<InterceptorBinding> bindings) {
        this.name = name;
        // A given list is kept as is, not copied, so the caller and this group share it. Null
        // becomes a fresh empty list, so getBindings never returns null.
        this.bindings = bindings == null ? new ArrayList<InterceptorBinding>() : bindings;
    }

    /**
     * A static accessor, so a null ruleSet throws NullPointerException.
     */
    static List<InterceptorBinding> getBindings(RuleSet ruleSet) {
        return ruleSet.bindings;
    }

    static String getName(RuleSet ruleSet) {
        return ruleSet.name;
    }
}
