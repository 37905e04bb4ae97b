/*
 * Tracks and enforces a snapshot budget for one business transaction. It keeps counters for
 * active, pending and sampled snapshots, along with limits that callers set through setters.
 * canSnapshot tests those counters against the limits in a fixed order and refuses at the first
 * limit that is hit. countSnapshot records a snapshot that was taken and restamps the time. For
 * limited gates, tryAcquire counts a sample, asks the transaction monitor's threshold evaluator
 * whether to proceed, and gives back the pending and active slots when the answer is no.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.Formatter;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;
import org.apache.log4j.Logger;

public class SnapshotGate
        implements SnapshotState {
    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));
    private SnapshotPolicy policy;
    private BusinessTransaction2 context;
    private long startTime;
    private long lastSnapshotTime;
    private String label;
    private int maxCount;
    private int minInterval;
    private int maxActive;
    private int maxSamples;
    private boolean limited;
    private Counter activeCounter = new SimpleCounter();
    private Counter pendingCounter = new SimpleCounter();
    private Counter sampleCounter = new SimpleCounter();
    private String name;
    private SnapshotCollectionState collectionState;
    /**
     * Message and toString fragments looked up by fixed index (0 to 13) in canSnapshot, tryAcquire
     * and toString, so reordering entries changes which text each log line prints.
     */
    private static final String[] strings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    /**
     * All four limits (maxCount, minInterval, maxActive, maxSamples) stay 0 until a setter runs.
     * While maxActive is 0, canSnapshot refuses whenever the active count is 0 or more.
     */
    public SnapshotGate(SnapshotPolicy policy, BusinessTransaction2 context, boolean limited, String name) {
        this.policy = policy;
        this.context = context;
        // startTime is copied from the transaction here, and equals, hashCode and toString later
        // rely on it.
        this.startTime = context.getStartTime();
        this.limited = limited;
        this.name = name;
        // Seeding lastSnapshotTime with the construction time means the interval check measures
        // from creation until countSnapshot first restamps it.
        this.lastSnapshotTime = Clock.now();
    }

    public SnapshotPolicy getPolicy() {
        return this.policy;
    }

    public void setPolicy(SnapshotPolicy policy) {
        this.policy = policy;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getMaxActive() {
        return this.maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public int getMinInterval() {
        return this.minInterval;
    }

    public void setMinInterval(int minInterval) {
        this.minInterval = minInterval;
    }

    public int getActiveCount() {
        return this.activeCounter.get();
    }

    public int getPendingCount() {
        return this.pendingCounter.get();
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Decrements pending and active together and puts no floor under them, so more releases than
     * increments drive both counts below zero. tryAcquire calls this when a threshold check fails.
     */
    public void releasePending() {
        this.pendingCounter.decrementAndGet();
        this.activeCounter.decrementAndGet();
    }

    /**
     * Exact inverse of releasePending: raises pending and active by one each.
     */
    public void resetPending() {
        this.pendingCounter.incrementAndGet();
        this.activeCounter.incrementAndGet();
    }

    public boolean isLimited() {
        return this.limited;
    }

    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    public long getLastSnapshotTime() {
        return this.lastSnapshotTime;
    }

    public void setLastSnapshotTime(long lastSnapshotTime) {
        this.lastSnapshotTime = lastSnapshotTime;
    }

    /**
     * Only active and sample counts go back to zero. Pending keeps its value, so the maxCount
     * check in canSnapshot still sees earlier snapshots.
     */
    public void resetCounters() {
        this.activeCounter.set(0);
        this.sampleCounter.set(0);
    }

    public int getMaxSamples() {
        return this.maxSamples;
    }

    public void setMaxSamples(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    public int getSampleCount() {
        return this.sampleCounter.get();
    }

    public SnapshotCollectionState getCollectionState() {
        return this.collectionState;
    }

    public void setCollectionState(SnapshotCollectionState collectionState) {
        this.collectionState = collectionState;
    }

    /** A snapshot of the session was taken. */
    public void countSnapshot() {
        // Active is left untouched here, while the sample count rises. For a limited gate with
        // maxSamples set, the sample count moves the gate toward the maxSamples cap.
        this.pendingCounter.incrementAndGet();
        this.sampleCounter.incrementAndGet();
        this.lastSnapshotTime = Clock.now();
    }

    /**
     * Checks run in this order: active against maxActive, pending against maxCount, samples
     * against maxSamples, then elapsed time. The first check that fails logs at debug level and
     * returns false.
     */
    public boolean canSnapshot() {
        if (this.activeCounter.get() >= this.maxActive) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[8] + this.activeCounter + "" + this.maxActive);
            }
            return false;
        }
        if (this.pendingCounter.get() >= this.maxCount) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[6] + this.pendingCounter.get() + "" + this.maxCount);
            }
            return false;
        }
        // The sample cap applies only to limited gates with a non-zero maxSamples, so 0 means no
        // cap. Example: limited, maxSamples 5, sample count 5 gives 5 >= 5, and the method
        // refuses.
        if ((this.limited) && (this.maxSamples != 0) && (this.sampleCounter.get() >= this.maxSamples)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[11] + this.sampleCounter.get() + "" + this.maxSamples);
            }
            return false;
        }
        // Elapsed time is Clock.now() minus lastSnapshotTime, in Clock's units. Example: last
        // 5000, now 6200, minInterval 1000 gives 1200 >= 1000, so this returns false.
        if (Clock.now() - this.lastSnapshotTime >= this.minInterval) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[10] + Formatter.formatTimestamp(this.lastSnapshotTime) + strings[13] + this.minInterval + strings[12] + Formatter.formatTimestamp(Clock.now()));
            }
            return false;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[7] + this.activeCounter + strings[9] + this.pendingCounter + "" + this.maxSamples);
        }
        return true;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    /**
     * Unlimited gates return true without touching any counter. Limited gates raise the sample
     * count before the threshold test, so a refused attempt still counts as a sample.
     */
    public boolean tryAcquire(int taskId, boolean instant) {
        if (this.limited) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[2] + this.startTime + strings[4] + this.sampleCounter);
            }
            this.sampleCounter.incrementAndGet();

            if (passesThreshold(taskId, instant)) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[3]);
                }

                return true;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[5]);
            }

            // On refusal the pending and active counts each drop by one.
            releasePending();

            return false;
        }
        return true;
    }

    /**
     * When atEnd (tryAcquire's instant flag) is true, the evaluator is skipped and the check
     * passes. Otherwise any result other than BELOW_THRESHOLD for this context and taskId passes.
     */
    private boolean passesThreshold(int taskId, boolean atEnd) {
        if (atEnd) {
            return true;
        }

        return TransactionMonitorService3.getTransactionMonitor().getThresholdEvaluator().compare(this.context, taskId).getResult() != ThresholdCompareResult.Result.BELOW_THRESHOLD;
    }

    /**
     * Two gates are equal when startTime matches and both hold the same policy instance; policy is
     * compared with != rather than equals.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        SnapshotGate that = (SnapshotGate) obj;
        if (this.startTime != that.startTime) {
            return false;
        }
        if (this.policy != that.policy) {
            return false;
        }
        return true;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BusinessTransaction2 getContext() {
        return this.context;
    }

    /**
     * Mixes the policy hash, startTime, maxActive, minInterval and the two counters' own hashes
     * with multiplier 31. Each call also flips AgentFlags.toggled whenever AgentFlags.mode is
     * non-zero.
     */
    public int hashCode() {
        int mode = AgentFlags.mode;
        int result = this.policy != null ? this.policy.hashCode() : 0;
        // Folds the 64-bit startTime into an int by XOR-ing its high half into its low half.
        // Example: 0x1_00000002 becomes 1 ^ 2 = 3.
        result = 31 * result + (int) (this.startTime ^ this.startTime >>> 32);
        result = 31 * result + this.maxActive;
        result = 31 * result + this.minInterval;
        result = 31 * result + (this.activeCounter != null ? this.activeCounter.hashCode() : 0);
        result = 31 * result + (this.pendingCounter != null ? this.pendingCounter.hashCode() : 0);
        if (mode != 0) {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
        return result;
    }

    /**
     * Shows policy and startTime only, using the fragments at index 1 and index 0.
     */
    public String toString() {
        return strings[1] + this.policy + strings[0] + this.startTime + "";
    }

    // Applies the extra XOR step used for single-character literals
    private static char[] decodeChars(String value) {
        // An input of exactly one character gets an extra XOR with a fixed mask before
        // decodeString runs; longer inputs pass through unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4d;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal in place
    private static String decodeString(char[] chars) {
        // Each character is XOR-ed with one of five keys, picked by index % 5, so the key pattern
        // repeats every five characters. The passed array is overwritten, and the result is
        // interned so equal strings share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
