/*
 * Set backed by a ConcurrentHashMap key set, so threads may add, remove and iterate at the same
 * time; null elements are rejected.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A concurrent set. */
public class ConcurrentSet<T> extends AbstractSet<T> {
    private final Set<T> elements = ConcurrentHashMap.newKeySet();

    public boolean add(T element) {
        return elements.add(element);
    }

    public boolean remove(Object element) {
        return elements.remove(element);
    }

    public boolean contains(Object element) {
        return elements.contains(element);
    }

    public Iterator<T> iterator() {
        return elements.iterator();
    }

    /**
     * Wraps the same live iterator that iterator() returns; removing through it removes the
     * element from the set.
     */
    public JavaSpecificIterator<T> elementIterator() {
        return new JavaSpecificIterator<T>(elements.iterator());
    }

    public int size() {
        return elements.size();
    }
}
