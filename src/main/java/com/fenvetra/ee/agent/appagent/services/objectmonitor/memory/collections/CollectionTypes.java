/*
 * Keeps the current class names as an immutable copy in a volatile field that setTypes replaces
 * whole, so a reader always sees one complete set; before any call the set is empty.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The collection class names that the inheritance rules of the collection monitor are limited to (TypeFilter).
 */
public final class CollectionTypes {

    private static volatile Set<String> types = Collections.emptySet();

    private CollectionTypes() {
    }

    public static void setTypes(Set<String> names) {
        // Copying means later changes to the caller's set are not seen; a null set throws
        // NullPointerException.
        types = Collections.unmodifiableSet(new HashSet<String>(names));
    }

    static Set<String> getTypes() {
        return types;
    }
}
