/*
 * Keeps a sliding window of time and size samples, oldest first. addSample appends a sample and
 * trims the window, and getGrowthRate fits a line through the window. Both methods are
 * synchronized because they share the deque.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayDeque;

/**
 * Tracks the size of one monitored object over time and tells whether it grows: the growth rate is the slope of
 * a least-squares line through the last samples, in size units per minute.
 */
public class BaseExitCallResolver {
    private final String name;
    private final int maxSamples;
    private final AgentLogger logger;
    private final ArrayDeque<long[]> samples = new ArrayDeque<long[]>();

    /** maxSamples: how many of the latest samples the rate is taken over (below 2: the last two). */
    public BaseExitCallResolver(String name, int maxSamples, AgentLogger logger) {
        this.name = name;
        // At least two samples are kept, since fewer give no slope.
        this.maxSamples = Math.max(2, maxSamples);
        this.logger = logger;
    }

    public String getName() {
        return name;
    }

    public synchronized void addSample(long timeMillis, long size) {
        samples.addLast(new long[] {timeMillis, size});
        while (samples.size() > maxSamples) {
            samples.removeFirst();
        }
    }

    public synchronized long getGrowthRate() {
        int n = samples.size();
        if (n < 2) {
            return 0L;
        }
        // Times are counted in minutes from the first sample, which keeps the sums small and makes
        // the slope come out per minute.
        long t0 = samples.peekFirst()[0];
        double sumT = 0, sumS = 0, sumTT = 0, sumTS = 0;
        for (long[] sample : samples) {
            double t = (sample[0] - t0) / 60000.0;
            sumT += t;
            sumS += sample[1];
            sumTT += t * t;
            sumTS += t * sample[1];
        }
        // For example, samples at 0, 1 and 2 minutes with sizes 100, 160 and 220 give sumT=3,
        // sumS=480, sumTT=5 and sumTS=600, so the rate is (1800-1440)/(15-9) = 60. The denominator
        // is zero only when all samples share one time.
        double denominator = n * sumTT - sumT * sumT;
        if (denominator == 0) {
            return 0L;
        }
        long rate = Math.round((n * sumTS - sumT * sumS) / denominator);
        if (logger != null && logger.isTraceEnabled()) {
            logger.trace(name + " grows by " + rate + " per minute over " + n + " samples");
        }
        return rate;
    }
}
