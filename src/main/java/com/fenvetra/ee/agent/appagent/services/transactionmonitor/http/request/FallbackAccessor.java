/*
 * Reflection hook that treats a class as registered when RequestFieldReader's matcher map has an
 * entry under its fully qualified name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionHook;

/** Finds, inside a wrapped request, the container request that a {@link FieldMatcher} of RequestFieldReader reads. */
class FallbackAccessor implements ReflectionHook {

    @Override
    public boolean containsRegisteredClass(Class klass) {
        return RequestFieldReader.getMatchers().containsKey(klass.getName());
    }
}
