/*
 * Tracks how long work for one call context runs on a thread, as a sum of timed segments measured
 * with Clock.now(). startSegment opens a segment only when none is open and returns its start as a
 * token. stopSegment adds the segment's duration only for that same token, so nested start/stop
 * pairs count the time once. getElapsedTime adds the still-open segment to the stored total.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.Clock;

public class ThreadTimingRecord {
    private final Thread thread;
    private long startTime;
    private final TransactionContext4 callContext;
    private long accumulatedTime;
    private Long resumeTime;
    private boolean marked = false;
    private static final String[] strings = new String[] {
        xorDecode("".toCharArray()),
        xorDecode("".toCharArray()),
        xorDecode("".toCharArray())
    };

    public ThreadTimingRecord(Thread thread, long startTime, TransactionContext4 callContext) {
        this.thread = thread;
        this.startTime = startTime;
        this.callContext = callContext;
    }

    public Thread getThread() {
        return thread;
    }

    public long getStartTime() {
        return startTime;
    }

    public TransactionContext4 getCallContext() {
        return callContext;
    }

    /**
     * Example: a call at 100 returns 100. A second call before stopping returns null, and
     * stopSegment(null) is then ignored, while stopSegment(100) at 160 adds 60 to accumulatedTime.
     */
    public Long startSegment() {
        if (resumeTime == null) {
            resumeTime = Clock.now();
            return resumeTime;
        }
        return null;
    }

    public long getElapsedTime() {
        // A resumeTime of 0 is treated like no open segment, so nothing is added for it.
        return accumulatedTime + (resumeTime == null || resumeTime == 0 ? 0 : Clock.now() - resumeTime);
    }

    public void stopSegment(Long rTime) {
        // equals compares the values rather than the Long objects, so a token boxed separately
        // still matches. A null token never matches.
        if (resumeTime != null && resumeTime.equals(rTime)) {
            accumulatedTime += Clock.now() - resumeTime;
            resumeTime = null;
        }
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
            case 0:
                key = 122;
                break;
            case 1:
                key = 99;
                break;
            case 2:
                key = 96;
                break;
            case 3:
                key = 123;
                break;
            default:
                key = 73;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return (new String(chars)).intern();
    }
    @Override
    public String toString() {
        return strings[2] + startTime + strings[1] + thread + strings[0] + marked + '}';
    }
}
