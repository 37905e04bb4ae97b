/*
 * Gives wall-clock milliseconds, a millisecond time that follows the monotonic timer but is
 * anchored to the wall clock once at class load, and a timestamp that fits in a file name.
 */
package com.fenvetra.ee.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The agent's clock. */
public final class Clock {
    /** Origin of preciseTime: the wall clock when this class loaded, in nanoseconds. */
    private static final long NANO_ORIGIN = System.currentTimeMillis() * 1000000L - System.nanoTime();

    private Clock() {
    }

    /** Wall-clock time in milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** Milliseconds on the same scale as now(), but from the monotonic nanosecond timer. */
    public static long preciseTime() {
        // For example, loading at 1000 ms with nanoTime 5e9 gives an origin of -4e9 ns; at
        // nanoTime 7e9 this returns 3000, two seconds after load, even if the wall clock changes
        // meanwhile.
        return (NANO_ORIGIN + System.nanoTime()) / 1000000L;
    }

    /** The current time as a text that can be part of a file name, e.g. 20240131-235959. */
    public static String timestamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the default time zone.
        return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(now()));
    }
}
