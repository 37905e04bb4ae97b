/*
 * Fixed-window counter: tryAcquire opens a new window once timeThreshold ms have passed since the
 * current one began, then admits calls until the window's count goes past maxCount.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * How often a binding's interceptor may begin within a time window: at most maxCount calls in timeThreshold
 * milliseconds; the configurator that owns the binding keeps both current when its properties change.
 */
public class InvocationRateLimiter {

    private volatile int maxCount;
    private volatile int timeThreshold;
    /**
     * windowStart and count are read and written only inside the synchronized tryAcquire, unlike
     * the volatile limits the setters change.
     */
    private long windowStart;
    private int count;

    public InvocationRateLimiter(int maxCount, int timeThreshold) {
        this.maxCount = maxCount;
        this.timeThreshold = timeThreshold;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setTimeThreshold(int timeThreshold) {
        this.timeThreshold = timeThreshold;
    }

    /** Counts a call: false once the window's calls exceed the maximum. */
    public synchronized boolean tryAcquire(long now) {
        if (now - windowStart >= timeThreshold) {
            windowStart = now;
            count = 0;
        }
        // Rejected calls still raise the count. With maxCount 2 and timeThreshold 1000, calls at
        // 0, 10 and 20 ms return true, true and false, and a call at 1000 ms opens a new window
        // and returns true.
        return ++count <= maxCount;
    }

    @Override
    public String toString() {
        return maxCount + " calls in " + timeThreshold + " ms";
    }
}
