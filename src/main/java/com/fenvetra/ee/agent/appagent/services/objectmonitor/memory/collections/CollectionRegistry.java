/*
 * Process-wide singleton set of the collections already reported. CollectionChecker registers each
 * flagged collection and measures it only when register returns true.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

import java.util.Map;

/**
 * The collections already reported as growing, held weakly by identity, so that each is reported once per
 * monitoring session; cleared when monitoring stops or the object store is over its limit.
 */
public final class CollectionRegistry {

    private static final CollectionRegistry INSTANCE = new CollectionRegistry();

    /**
     * Identity comparison keeps two distinct but equal collections apart and never calls the
     * application's equals or hashCode.
     */
    private final Map<Object, Boolean> reported =
            new ConcurrentReferenceHashMap<Object, Boolean>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    private CollectionRegistry() {
    }

    public static CollectionRegistry getInstance() {
        return INSTANCE;
    }

    /** True the first time a collection is registered. */
    public boolean register(Object collection) {
        // putIfAbsent is atomic, so when two threads register the same collection only one of them
        // gets true.
        return reported.putIfAbsent(collection, Boolean.TRUE) == null;
    }

    public void clear() {
        reported.clear();
    }
}
