/*
 * Pairs a capture time in epoch milliseconds with the threads; getThreads hands out the array
 * itself, so everyone holding it shares it.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;

/**
 * The threads of the JVM at one moment.
 */
public class ThreadDump {

    private final long time;
    private final ThreadInfo[] threads;

    public ThreadDump(long time, ThreadInfo[] threads) {
        this.time = time;
        this.threads = threads;
    }

    public long getTime() {
        return time;
    }

    public ThreadInfo[] getThreads() {
        return threads;
    }
}
