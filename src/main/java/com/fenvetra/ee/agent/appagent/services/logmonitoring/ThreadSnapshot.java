/*
 * Wraps one ThreadInfo and exposes it unchanged; the lock and owner details are read from it.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;

/**
 * One thread as the JVM reported it, with the lock it waits for and that lock's owner.
 */
public class ThreadSnapshot {

    private final ThreadInfo threadInfo;

    public ThreadSnapshot(ThreadInfo threadInfo) {
        this.threadInfo = threadInfo;
    }

    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }
}
