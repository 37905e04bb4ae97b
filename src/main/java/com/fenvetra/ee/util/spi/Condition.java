/*
 * Declares waiting on a lock condition and waking one waiter.
 */
package com.fenvetra.ee.util.spi;

/** A condition of a {@link Lock2}: await releases the lock until signalled. */
public interface Condition {
    void await() throws InterruptedException;

    void signal();
}
