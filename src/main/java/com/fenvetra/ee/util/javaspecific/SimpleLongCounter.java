/*
 * Adapts AtomicLong to the LongCounter interface: get, set and incrementAndGet all come from
 * AtomicLong, so each call is atomic.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.LongCounter;

import java.util.concurrent.atomic.AtomicLong;

/** {@link LongCounter} over an AtomicLong. */
public class SimpleLongCounter extends AtomicLong implements LongCounter {

    public SimpleLongCounter() {
    }

    public SimpleLongCounter(long initialValue) {
        super(initialValue);
    }
}
