/*
 * Builds a fresh list, on each call, of the bound classes that implement or extend Transformer2,
 * so the result reflects the bindings present at the time of the call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.Transformer2;

import java.util.ArrayList;
import java.util.List;

/**
 * The interceptor classes that make their own handle from a class list entry (they implement {@link Transformer2}),
 * among the interceptor classes bound by name (InterceptorClassRegistryBoot.bindClass).
 */
public class TransformerRegistry {

    public List<Class<?>> getTransformerClasses() {
        List<Class<?>> transformers = new ArrayList<Class<?>>();
        for (Class<?> bound : InterceptorClassRegistry.getBoundClasses()) {
            // isAssignableFrom also accepts Transformer2 itself and any subinterface of it that
            // was bound.
            if (Transformer2.class.isAssignableFrom(bound)) {
                transformers.add(bound);
            }
        }
        return transformers;
    }
}
