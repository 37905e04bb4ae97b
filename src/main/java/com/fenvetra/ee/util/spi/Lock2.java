/*
 * Declares locking, unlocking and creating wait conditions bound to the lock.
 */
package com.fenvetra.ee.util.spi;

/** A mutual-exclusion lock with conditions. */
public interface Lock2 {
    void lock();

    void unlock();

    Condition newCondition();
}
