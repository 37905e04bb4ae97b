/*
 * An immutable long wrapper whose equals, hashCode and toString all follow the id, so two
 * descriptors with the same id act as one map key.
 */
package com.fenvetra.ee.agent.util;

/**
 * An id (or a time stamp) kept as a map value or key: equal when the ids are equal.
 */
public final class ComponentDescriptor {

    private final long id;

    public ComponentDescriptor(long id) {
        this.id = id;
    }

    public Long getId() {
        return Long.valueOf(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ComponentDescriptor && ((ComponentDescriptor) other).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same way Long.hashCode does.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
