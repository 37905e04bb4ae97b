/*
 * One callback, accept, which a caller invokes with each object in turn.
 */
package com.fenvetra.ee.util.collections;

/** Visits the objects of a collection one by one. */
public interface ObjectVisitor {
    void accept(Object object);
}
