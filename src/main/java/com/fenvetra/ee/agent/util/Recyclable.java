package com.fenvetra.ee.agent.util;

/**
 * A value taken from a per-thread pool and handed back to it after use.
 */
public interface Recyclable {
}
