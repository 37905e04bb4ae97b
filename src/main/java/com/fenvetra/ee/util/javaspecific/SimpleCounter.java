/*
 * Adapts AtomicInteger to the Counter interface: every Counter method is inherited from
 * AtomicInteger, so each call is atomic.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Counter;

import java.util.concurrent.atomic.AtomicInteger;

/** {@link Counter} over an AtomicInteger. */
public class SimpleCounter extends AtomicInteger implements Counter {

    public SimpleCounter() {
    }

    public SimpleCounter(int initialValue) {
        super(initialValue);
    }
}
