/*
 * Forwards hasNext, next and remove unchanged to the wrapped iterator, so whether remove works and
 * what it deletes depend entirely on that iterator.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

/** Iterator over a live view of one of the agent's concurrent maps or sets. */
public class JavaSpecificIterator<T> implements Iterator<T> {
    private final Iterator<T> iterator;

    public JavaSpecificIterator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public T next() {
        return iterator.next();
    }

    public void remove() {
        iterator.remove();
    }
}
