/*
 * Classifies an object as map, collection or neither by its runtime type; null gives UNKNOWN.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.Collection;
import java.util.Map;

/**
 * What kind of container an object is.
 */
public enum CollectionType {
    UNKNOWN, COLLECTION, MAP;

    public static CollectionType of(Object value) {
        // Map is tested first, the same order as CollectionSizes.sizeOfObject.
        return value instanceof Map ? MAP : value instanceof Collection ? COLLECTION : UNKNOWN;
    }
}
