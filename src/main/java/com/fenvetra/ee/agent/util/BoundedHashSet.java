/*
 * Guards HashSet.add with a Bounds check. An element already in the set returns false before the
 * bound is asked, so adding it again never counts as a refusal. The set itself is not
 * synchronized.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.HashSet;

/**
 * A set that holds at most a maximum number of elements; a new element beyond it is handled by the set's
 * {@link BoundsPolicy} (by default dropped with a warning).
 */
public class BoundedHashSet<E> extends HashSet<E> implements BoundedCollection {

    private static final long serialVersionUID = 1L;

    private final Bounds bounds;

    public BoundedHashSet(int maxSize, String group, String name) {
        this(16, maxSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, group, name, null);
    }

    public BoundedHashSet(int initialCapacity, int maxSize, BoundsPolicy policy, String group, String name,
                          Object owner) {
        super(Math.max(1, Math.min(initialCapacity, maxSize)));
        this.bounds = new Bounds(maxSize, policy, group, name, owner);
    }

    public void setMaxSize(int maxSize) {
        bounds.setMaxSize(maxSize);
    }

    @Override
    public boolean add(E element) {
        // Returns false both for a duplicate and for a refused element; HashSet's addAll goes
        // through add, so it is bounded as well.
        if (contains(element) || !bounds.admit(size())) {
            return false;
        }
        return super.add(element);
    }
}
