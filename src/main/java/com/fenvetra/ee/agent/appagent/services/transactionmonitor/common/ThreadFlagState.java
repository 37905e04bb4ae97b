/*
 * Keeps one thread's flag bits in a single long guarded by the instance's lock, so setting or
 * clearing a bit and reading what remains happen as one step; the constructor starts with its bit
 * already set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** The flag bits set for a thread (ThreadTransactionContext.setThreadFlag), kept while any bit is set. */
public class ThreadFlagState {

    private long bits;

    public ThreadFlagState(int flagBit) {
        this.bits = flagBit;
    }

    public synchronized boolean isSet(int flagBit) {
        return (bits & flagBit) != 0;
    }

    /** Sets or clears the bit; returns the bits still set. */
    public synchronized long update(int flagBit, boolean value) {
        // Example: with bits 0b101, update(0b100, false) leaves 0b001 and returns 1; update(0b001,
        // false) then returns 0, the sign that no flag is left, and clearing a bit that is not set
        // changes nothing.
        bits = value ? bits | flagBit : bits & ~(long) flagBit;
        return bits;
    }
}
