/*
 * Single-method predicate telling whether a class is one the field search is looking for.
 */
package com.fenvetra.ee.agent.util.reflect;

/** Tells a reflective reader which classes it looks for (ReflectionUtil.readFieldsWithFallback). */
public interface ReflectionHook {

    boolean containsRegisteredClass(Class klass);
}
