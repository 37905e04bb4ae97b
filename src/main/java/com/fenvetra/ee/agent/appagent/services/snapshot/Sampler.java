/*
 * Accessors for a sampler's enabled flag, minimum count, count, depth and last time, plus a
 * shouldSkip test that takes a depth and a last flag.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * A sampler with count and depth limits (ThrottledSampler).
 */
public interface Sampler {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    int getMinCount();

    void setMinCount(int minCount);

    int getCount();

    void setCount(int count);

    int getDepth();

    void setDepth(int depth);

    long getLastTime();

    void setLastTime(long lastTime);

    boolean shouldSkip(int depth, boolean last);
}
