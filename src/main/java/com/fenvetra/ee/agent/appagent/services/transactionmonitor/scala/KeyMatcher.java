/*
 * Tests a collection element's first product element against a fixed key, to find a header or pair
 * by name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Matches the element of a Scala collection whose name, its first product element (a header or a name/value pair),
 * equals the key, case aside.
 */
final class KeyMatcher implements ValueExtractor<Object, Boolean> {
    private final String key;

    KeyMatcher(String key) {
        this.key = key;
    }

    public Boolean apply(Object element) {
        Object name = ScalaCollections.productElement(element, 0);
        // A missing name or a null key is no match. Otherwise, "Content-Type" matches an element
        // whose name is "content-type".
        return name != null && key != null && key.equalsIgnoreCase(String.valueOf(name));
    }

    @Override
    public String toString() {
        return key;
    }
}
