/*
 * Non-instantiable holder: the private constructor leaves the static constant as its only use.
 */
package com.fenvetra.ee.util.javaspecific;

/** Shared constants. */
public final class JavaConstants {
    /** Marks a long field that was never set. */
    public static final long UNSET_LONG = -1L;

    private JavaConstants() {
    }
}
