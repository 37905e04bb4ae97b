/*
 * Base for detectors that name the application server from what the JVM runs; it supplies a list
 * of every live thread.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Recognises an application server from the JVM's running threads, for naming a node that has no name.
 */
abstract class AppServerDetector {

    /**
     * The detectors to try; JBoss is the only one.
     */
    static final AppServerDetector[] detectors = {new JBossServerDetector()};

    abstract AppServerTypeBasedOnMainClass detectAppServer();

    Thread[] getAllThreads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        // Climbs to the root thread group, so every thread in the JVM is enumerated, not only the
        // caller's group.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // Extra room because threads can start between the count and the enumeration; threads that
        // do not fit are dropped, so 50 active threads give 116 slots.
        Thread[] threads = new Thread[root.activeCount() * 2 + 16];
        int count = root.enumerate(threads, true);
        Thread[] result = new Thread[count];
        // Trimmed to the number actually filled, so no element is null.
        System.arraycopy(threads, 0, result, 0, count);
        return result;
    }
}
