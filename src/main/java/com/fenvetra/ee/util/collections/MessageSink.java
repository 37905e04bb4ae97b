/*
 * Single-method callback that takes any Object as a debug message.
 */
package com.fenvetra.ee.util.collections;

/** Receives debug messages. */
public interface MessageSink {
    void logDebug(Object message);
}
