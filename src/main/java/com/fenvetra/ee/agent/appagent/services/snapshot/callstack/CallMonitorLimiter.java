/*
 * Lock-free counter shared by one sampler's threads that says yes to the first maxSamples
 * requests.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The most call-stack samples one transaction's sampler may take.
 */
public class CallMonitorLimiter {

    private final int maxSamples;
    private final AtomicInteger taken = new AtomicInteger();

    public CallMonitorLimiter(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    public boolean allowSnapshot() {
        // Every call counts, refused ones too: with maxSamples 3 the calls return true, true,
        // true, then false.
        return taken.incrementAndGet() <= maxSamples;
    }
}
