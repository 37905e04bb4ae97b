/*
 * Immutable pairing of a name with a set of bindings.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named, fixed set of interceptor bindings that a monitor applies to the engine as one (see
 * {@link TransactionMonitorDelegate}).
 */
public class TransactionDefinition {
    private final String name;
    private final Set<InterceptorBinding> bindings;

    public TransactionDefinition(String name, Set<? extends InterceptorBinding> bindings) {
        this.name = name;
        // Copies the given set into a LinkedHashSet and wraps it as unmodifiable, so later changes
        // to the caller's set do not reach the definition and iteration keeps the caller's order.
        this.bindings = Collections.unmodifiableSet(new LinkedHashSet<InterceptorBinding>(bindings));
    }

    public String getName() {
        return name;
    }

    public Set<InterceptorBinding> getBindings() {
        return bindings;
    }
}
