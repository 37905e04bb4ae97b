/*
 * Holds counters for one tracked collection type: an event count, a start time, current, peak and
 * total sizes, and an optional name. setCurrent keeps peak as a high-water mark, reset clears only
 * the count, and toString reports the header with the time of the call rather than any field.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.Date;

public class CollectionStats {
    private CollectionType type;
    private int count;
    private long startTime;
    private long current;
    private long peak;
    private long total;
    private String name;
    
    /**
     * Built once at class load by xorDecode and prefixed to every toString result.
     */
    private static final String header = xorDecode("".toCharArray());
    
    /**
     * Leaves name null, so getName returns null for stats built this way.
     */
    public CollectionStats(long startTime, CollectionType type) {
        this.startTime = startTime;
        this.type = type;
    }
    
    public CollectionStats(long startTime, CollectionType type, String name) {
        this.startTime = startTime;
        this.type = type;
        this.name = name;
    }
    
    public CollectionType getType() {
        return type;
    }
    
    public void setType(CollectionType type) {
        this.type = type;
    }
    
    public int getCount() {
        return count;
    }
    
    public void setCount(int count) {
        this.count = count;
    }
    
    public void increment() {
        count++;
    }
    
    /**
     * Only count is zeroed; current, peak, total and startTime keep their values.
     */
    public void reset() {
        count = 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getCurrent() {
        return current;
    }
    
    public long getTotal() {
        return total;
    }
    
    public void setTotal(long total) {
        this.total = total;
    }

    public void setCurrent(long current) {
        this.current = current;
        // Peak only rises here: setCurrent(10) then setCurrent(4) leaves current 4 and peak 10;
        // setPeak can still lower it directly.
        if (current > peak) peak = current;
    }

    public long getPeak() {
        return peak;
    }

    public void setPeak(long peak) {
        this.peak = peak;
    }
    
    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        // Uses the time of the call, not startTime, and reads none of the counters.
        return header + new Date(System.currentTimeMillis()) + "";
    }

    private static String xorDecode(char[] encoded) {
        char[] key = new char[]{93, 68, 83, 119, 7};
        // Each char is XORed in place with the key char at index i modulo 5, and the resulting
        // string is interned.
        for (int i = 0, j = encoded.length; i < j; i++) {
            encoded[i] = (char) (encoded[i] ^ key[i % key.length]);
        }
        return new String(encoded).intern();
    }
}
