/*
 * Pairs the class rule and the interceptor binding that InstanceCountManager adds for one counted
 * class, so that both can be looked up and removed together when counting of that class stops.
 * Only these two values are stored.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * A counted class as the instance-count manager keeps it: the class rule that brings it into the engine's scope
 * and the binding of the count interceptor to its constructors.
 */
class MonitoredClassEntry {

    private final ClassMatchRule classRule;
    private final InterceptorBinding binding;

    MonitoredClassEntry(InstanceCountManager manager, ClassMatchRule classRule, InterceptorBinding binding,
                        Object unused) {
        this.classRule = classRule;
        this.binding = binding;
    }

    ClassMatchRule getClassRule() {
        return classRule;
    }

    InterceptorBinding getBinding() {
        return binding;
    }
}
