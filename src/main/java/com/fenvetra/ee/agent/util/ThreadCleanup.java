/*
 * Runs cleanup for one thread on each holder, in array order. Only a RuntimeException is caught
 * and logged at warn level, so an Error from a holder stops the remaining ones.
 */
package com.fenvetra.ee.agent.util;

import org.apache.log4j.Logger;

/**
 * Drops a thread's state from each holder; a holder that fails is logged and the others are still cleaned.
 */
public final class ThreadCleanup {

    private ThreadCleanup() {
    }

    public static void cleanup(Thread thread, Logger log, Cleanable[] holders) {
        for (Cleanable holder : holders) {
            try {
                holder.cleanup(thread);
            } catch (RuntimeException e) {
                log.warn(thread + ": " + e, e);
            }
        }
    }
}
