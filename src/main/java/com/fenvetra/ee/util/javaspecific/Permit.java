/*
 * Wraps a Semaphore with one permit: acquire waits without interruption and always returns true,
 * while tryAcquire returns false on timeout.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** A single permit that one thread holds at a time. */
public class Permit {
    private final Semaphore semaphore = new Semaphore(1);

    /** Waits, ignoring interrupts, until the permit is free and takes it. */
    public boolean acquire() {
        semaphore.acquireUninterruptibly();
        return true;
    }

    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        return semaphore.tryAcquire(timeout, unit);
    }

    /**
     * A semaphore has no owner, so any thread may release the permit.
     */
    public void release() {
        semaphore.release();
    }
}
