/*
 * Offers one factory that wraps a BoundedHashSet in Collections.synchronizedSet, so the set's
 * contains, bound check and add all run under the wrapper's lock; the warn policy and initial
 * capacity 16 are fixed.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.Collection;
import java.util.Collections;

/**
 * Thread-safe bounded collections.
 */
public final class BoundedCollections {

    private BoundedCollections() {
    }

    /** A synchronized set of at most maxSize elements, dropping further ones with a warning. */
    public static <E> Collection<E> create(int maxSize, String group, String name, Object owner) {
        return Collections.synchronizedSet(
                new BoundedHashSet<E>(16, maxSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, group, name, owner));
    }
}
