/*
 * Declares nothing of its own: everything, including what BooleanFlag requires, comes from
 * AtomicBoolean, and the no-argument form starts false.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.BooleanFlag;

import java.util.concurrent.atomic.AtomicBoolean;

/** {@link BooleanFlag} over an AtomicBoolean. */
public class Flag extends AtomicBoolean implements BooleanFlag {

    public Flag() {
    }

    public Flag(boolean initialValue) {
        super(initialValue);
    }
}
