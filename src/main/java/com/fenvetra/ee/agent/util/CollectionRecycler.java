/*
 * Clears the given map in place, keeping the same instance for reuse.
 */
package com.fenvetra.ee.agent.util;

import java.util.Map;

/**
 * Empties a pooled map once its content has been reported, so that the pool can hand it out again.
 */
public final class CollectionRecycler {

    private CollectionRecycler() {
    }

    public static void recycle(Map<?, ?> map) {
        map.clear();
    }
}
