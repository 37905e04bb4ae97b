/*
 * Declares a one-pass cursor over tokens: check for more, then take the next.
 */
package com.fenvetra.ee.util.spi;

/** Iterates over the tokens of a string. */
public interface StringTokenIterator {
    boolean hasNext();

    String next();
}
