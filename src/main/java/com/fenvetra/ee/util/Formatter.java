/*
 * Formats epoch milliseconds as text and reads or sets the minute of a time, all in the JVM's
 * default time zone.
 */
package com.fenvetra.ee.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Formatting and arithmetic of times. */
public final class Formatter {
    private Formatter() {
    }

    /** Milliseconds since the epoch as an ISO-8601 local time with offset, e.g. 2024-01-31T23:59:59.123+0100. */
    public static String formatTimestamp(long millis) {
        // A new SimpleDateFormat is made per call, since instances are not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(millis));
    }

    public static long nanosToMillis(long nanos) {
        // Truncates toward zero: 1999999 ns gives 1 ms.
        return nanos / 1000000L;
    }

    /** The minute of the hour of the time. */
    public static int getMinute(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.MINUTE);
    }

    /** The time moved to the start of the given minute of its hour. */
    public static long withMinute(long millis, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar is lenient by default, so minute 75 on a 10:47 time gives 11:15:00.000.
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
