/*
 * Three Object-keyed operations, get, put and remove, each taking and returning plain Objects.
 */
package com.fenvetra.ee.util.collections;

/** What objects of a request's context carry, by the object: implemented by the demarcator's {@code PatternRule}. */
public interface ContextMap {

    Object get(Object key);

    Object put(Object key, Object value);

    Object remove(Object key);
}
