/*
 * Concurrent FIFO queue that keeps its own element count in an AtomicInteger, so offer can check
 * the limit and size returns without traversing the queue. poll, remove and clear keep that count
 * in step with the queue's contents.
 */
package com.fenvetra.ee.util.collections.bounded;

import com.fenvetra.ee.util.collections.CapacityLimit;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** A concurrent FIFO queue that refuses elements offered while it holds its limit. */
public class BoundedQueue<E> extends ConcurrentLinkedQueue<E> implements BoundedCollection {
    private static final long serialVersionUID = 1L;

    private volatile CapacityLimit limit;
    private final String category;
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public BoundedQueue(int capacity, String category, String name) {
        this.limit = new CapacityLimit(capacity);
        this.category = category;
        this.name = name;
    }

    public CapacityLimit getLimit() {
        return limit;
    }

    /**
     * Only later offers see the new limit; lowering it removes nothing already queued.
     */
    public void setMaxSize(int maxSize) {
        this.limit = new CapacityLimit(maxSize);
    }

    public boolean offer(E element) {
        // The slot is reserved before the check, so two threads offering for the last free slot
        // cannot both pass. For example, with limit 2 and count 2 the increment gives 3, which is
        // undone, and the offer is refused.
        if (count.incrementAndGet() > limit.capacity()) {
            count.decrementAndGet();
            return false;
        }
        return super.offer(element);
    }

    public boolean add(E element) {
        if (!offer(element)) {
            throw new IllegalStateException(category + "/" + name + " is full: " + limit.capacity());
        }
        return true;
    }

    public E poll() {
        E element = super.poll();
        if (element != null) {
            count.decrementAndGet();
        }
        return element;
    }

    public boolean remove(Object element) {
        boolean removed = super.remove(element);
        if (removed) {
            count.decrementAndGet();
        }
        return removed;
    }

    public int size() {
        return count.get();
    }

    public void clear() {
        while (poll() != null) {
            // poll keeps the count
        }
    }
}
