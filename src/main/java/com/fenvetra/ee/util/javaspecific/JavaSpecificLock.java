/*
 * Lock2 and its Condition both delegate to one ReentrantLock: the same thread may lock again and
 * must unlock as many times.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Condition;
import com.fenvetra.ee.util.spi.Lock2;

import java.util.concurrent.locks.ReentrantLock;

/** {@link Lock2} over a ReentrantLock. */
public class JavaSpecificLock implements Lock2 {
    private final ReentrantLock lock = new ReentrantLock();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Each call gives a new condition of this lock; await and signal must be called while holding
     * the lock.
     */
    public Condition newCondition() {
        final java.util.concurrent.locks.Condition condition = lock.newCondition();
        return new Condition() {
            public void await() throws InterruptedException {
                condition.await();
            }

            public void signal() {
                condition.signal();
            }
        };
    }
}
