/*
 * An ArrayList whose add asks a Bounds object using the current size. Its constructors allow only
 * the warn-and-drop policy, and the default initial capacity is 10, clamped to the bound.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that holds at most a maximum number of elements; further ones are dropped with a warning.
 */
public class BoundedList<E> extends ArrayList<E> implements BoundedCollection {

    private static final long serialVersionUID = 1L;

    private final Bounds bounds;

    public BoundedList(int maxSize, String group, String name) {
        this(10, maxSize, group, name, null);
    }

    public BoundedList(int maxSize, String group, String name, Object owner) {
        this(10, maxSize, group, name, owner);
    }

    public BoundedList(int initialCapacity, int maxSize, String group, String name) {
        this(initialCapacity, maxSize, group, name, null);
    }

    private BoundedList(int initialCapacity, int maxSize, String group, String name, Object owner) {
        // The capacity is clamped to maxSize but not below 0, because ArrayList rejects a negative
        // capacity: maxSize -1 gives an empty backing array.
        super(Math.max(0, Math.min(initialCapacity, maxSize)));
        this.bounds = new Bounds(maxSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, group, name, owner);
    }

    public void setMaxSize(int maxSize) {
        bounds.setMaxSize(maxSize);
    }

    @Override
    public boolean add(E element) {
        return bounds.admit(size()) && super.add(element);
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        boolean changed = false;
        for (E element : elements) {
            // Each element goes through add, so with room for two more, adding five stores the
            // first two and returns true while the rest are dropped.
            changed |= add(element);
        }
        return changed;
    }
}
