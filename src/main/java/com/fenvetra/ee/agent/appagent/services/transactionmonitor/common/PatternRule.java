/*
 * Keeps entries in a WeakHashMap wrapped by Collections.synchronizedMap, so concurrent puts, gets
 * and removes each act as a whole. Keys are matched by equals and hashCode. An entry drops out
 * once its key is no longer strongly reachable, but values are held strongly, so a value referring
 * back to its key keeps the entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.ContextMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The demarcator's map from the objects an asynchronous hand-off travels on (a task, a message) to what they carry;
 * the objects are held weakly, so a hand-off that is never picked up does not keep them alive.
 */
public class PatternRule implements ContextMap {

    private final Map<Object, Object> entries = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

    public Object get(Object key) {
        return entries.get(key);
    }

    public Object put(Object key, Object value) {
        return entries.put(key, value);
    }

    public Object remove(Object key) {
        return entries.remove(key);
    }
}
