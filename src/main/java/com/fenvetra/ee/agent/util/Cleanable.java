/*
 * Implementers are given the thread whose state should be discarded.
 */
package com.fenvetra.ee.agent.util;

/**
 * Holds state per thread that must be dropped when a thread ends or is recycled.
 */
public interface Cleanable {

    void cleanup(Thread thread);
}
