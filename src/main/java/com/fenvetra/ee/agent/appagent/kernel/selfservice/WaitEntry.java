/*
 * Records a waiting thread's number and whether its wait has been logged.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * A thread waiting for the node's name: its number, and whether its wait was logged.
 */
class WaitEntry {

    final int number;
    /**
     * Volatile, so a flag set on one thread is seen by others.
     */
    volatile boolean logged;

    WaitEntry(int number) {
        this.number = number;
    }
}
