/*
 * Stores values in a ConcurrentHashMap keyed by their exact runtime class; get tries the exact key
 * first and then scans all values for an instance of the requested type.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds at most one value per class: a value is stored under its own class and found by that class or by a
 * supertype of it.
 */
public class ClassKeyedMap {

    private final Map<Class<?>, Object> values = new ConcurrentHashMap<Class<?>, Object>();
    private final AgentLogger logger;

    ClassKeyedMap(AgentLogger logger) {
        this.logger = logger;
    }

    public void put(Object value) {
        // A second value of the same class replaces the first, and the replacement is only logged
        // at debug.
        Object replaced = values.put(value.getClass(), value);
        if (replaced != null && logger.isDebugEnabled()) {
            logger.debug(value.getClass().getName() + ": " + replaced + " replaced by " + value);
        }
    }

    public Object get(Class<?> key) {
        Object value = values.get(key);
        if (value == null) {
            // The scan returns whichever match the map iterates first, so if two implementations
            // of one interface are stored, get with that interface may return either.
            for (Object candidate : values.values()) {
                if (key.isInstance(candidate)) {
                    return candidate;
                }
            }
        }
        return value;
    }
}
