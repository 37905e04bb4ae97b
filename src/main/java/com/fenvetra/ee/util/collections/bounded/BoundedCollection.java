/*
 * A single operation, setMaxSize, changes an implementation's limit after it is created.
 */
package com.fenvetra.ee.util.collections.bounded;

/** A collection or map that holds at most a maximum number of elements. */
public interface BoundedCollection {
    void setMaxSize(int maxSize);
}
