/*
 * Wraps size() of an application collection or map so that a RuntimeException reads as 0.
 * sizeOfObject picks the overload by runtime type and gives -1 for other objects, which
 * CollectionEntry then treats as never growing.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.Collection;
import java.util.Map;

/**
 * The size of an application's collection, read without trusting it: a collection whose size() fails (being
 * changed by another thread, or a custom implementation) counts as empty.
 */
public final class CollectionSizes {

    private CollectionSizes() {
    }

    public static int sizeOf(Collection<?> collection) {
        try {
            return collection.size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int sizeOf(Map<?, ?> map) {
        try {
            return map.size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The size of a collection or map, -1 for anything else. */
    static int sizeOfObject(Object value) {
        // Map is tested first, so an object that is both a Map and a Collection is sized as a map.
        if (value instanceof Map) {
            return sizeOf((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return sizeOf((Collection<?>) value);
        }
        return -1;
    }
}
