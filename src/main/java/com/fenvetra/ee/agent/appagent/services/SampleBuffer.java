/*
 * Collects long duration samples between collections and summarizes them as sum, min, max and
 * count. Concurrent addSample calls reserve distinct array slots through an atomic counter.
 * Samples past the usable slots are only counted. collectMetric reads the stored samples, logs at
 * debug level with the owner's name if any overflowed, and resets the counters for the next
 * interval.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.concurrent.atomic.AtomicInteger;

class SampleBuffer {
    private final long[] samples;
    /**
     * incrementAndGet gives each caller its own slot index, even when calls are concurrent.
     */
    private final AtomicInteger sampleCount;
    private int overflowCount;
    final RuleKindMap owner;
    private static final String logPrefix;

    public void addSample(long duration) {
        // The nth call writes index n - 1, but only while n is below the array length. With 5000
        // slots, the 5000th and later calls overflow, and index 4999 is never written.
        int sampleCount = this.sampleCount.incrementAndGet();
        if (sampleCount < this.samples.length) {
            this.samples[sampleCount - 1] = duration;
        } else {
            ++this.overflowCount;
        }
    }

    public RawMetricValue collectMetric(AgentLogger logger) {
        RawMetricValue result = new RawMetricValue();
        long sum = 0;
        long max = 0;
        long min = Long.MAX_VALUE;
        // The count includes overflowed samples, so it can exceed the number summed. For example,
        // after 6000 adds, 4999 values are summed while the count is 6000.
        int count = this.sampleCount.get();
        // samples past the array's last usable slot were only counted as overflow
        int stored = Math.min(count, this.samples.length - 1);
        int i = 0;
        while (i < stored) {
            long sample = this.samples[i];
            sum += sample;
            if (max < sample) {
                max = sample;
            }
            if (min > sample) {
                min = sample;
            }
            ++i;
        }
        // With no stored samples, min is reported as 0 rather than Long.MAX_VALUE.
        if (stored == 0) {
            min = 0;
        }
        result.setSum(sum);
        result.setMin(min);
        result.setMax(max);
        result.setCount(count);
        // Overflow shows up only as this debug line naming the owner; the overflow number is not
        // reported.
        if (logger.isDebugEnabled() && this.overflowCount > 0) {
            logger.debug(logPrefix + this.owner.name);
        }
        this.overflowCount = 0;
        // Resetting the counter makes the next interval reuse slots from index 0; old values are
        // overwritten, not cleared.
        this.sampleCount.set(0);
        return result;
    }

    SampleBuffer(RuleKindMap owner) {
        this.owner = owner;
        this.samples = new long[5000];
        this.sampleCount = new AtomicInteger();
        this.overflowCount = 0;
    }

    static AtomicInteger getSampleCount(SampleBuffer buffer) {
        // Hands out the live counter itself, so callers in the package can read or change it
        // directly.
        return buffer.sampleCount;
    }

    // XOR-decodes a string constant with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        logPrefix = decode("");
    }
}
