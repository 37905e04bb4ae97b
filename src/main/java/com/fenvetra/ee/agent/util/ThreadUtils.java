/*
 * Thin wrappers over Thread plus stack filtering and formatting. Two trimming routines cut a
 * thread sample or a throwable's trace to size, and the formatting helpers build thread-dump-style
 * text from frames.
 */
package com.fenvetra.ee.agent.util;

import java.util.Set;
import java.util.List;
import java.util.ArrayList;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Arrays;

/**
 * Thread identity and stack traces, for snapshots, logs and stall reports.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    public static long getThreadId(Thread thread) {
        return thread.getId();
    }

    public static String getThreadName(Thread thread) {
        return thread.getName();
    }

    /** The thread's name and id, for logs and snapshot details. */
    public static String describe(Thread thread) {
        // Example: a thread named main with id 1 gives main[1].
        return thread.getName() + '[' + thread.getId() + ']';
    }

    public static StackTraceElement[] getStackTrace(Thread thread) {
        return thread.getStackTrace();
    }

    /**
     * A sample of a thread's stack for a snapshot (innermost frame first): without the frames of classes under the
     * excluded prefixes, without the skipTop innermost and skipBottom outermost frames, and at most maxDepth frames
     * deep when maxDepth is positive (the innermost are dropped, so that the root stays).
     */
    public static StackTraceElement[] getStackTrace(Object sampling, Thread thread, int maxDepth, Set<String> excludedPrefixes,
                                                    int skipTop, int skipBottom) {
        // Frames arrive innermost first, at index 0. Example: 10 frames with skipTop 2 and
        // skipBottom 1 keep indices 2 to 8; if none is excluded and maxDepth is 5, from is 2 and
        // the result is original indices 4 to 8. Negative skips count as 0, and a maxDepth of 0 or
        // less means no cap. Skips that together reach the frame count give an empty array.
        StackTraceElement[] frames = thread.getStackTrace();
        List<StackTraceElement> kept = new ArrayList<StackTraceElement>(frames.length);
        for (int i = Math.max(0, skipTop); i < frames.length - Math.max(0, skipBottom); i++) {
            if (!isExcluded(frames[i].getClassName(), excludedPrefixes)) {
                kept.add(frames[i]);
            }
        }
        int from = maxDepth > 0 && kept.size() > maxDepth ? kept.size() - maxDepth : 0;
        return kept.subList(from, kept.size()).toArray(new StackTraceElement[kept.size() - from]);
    }

    private static boolean isExcluded(String className, Set<String> excludedPrefixes) {
        // A null set excludes nothing. Matching is a plain prefix test, so "java.lang" also
        // matches classes in java.lang.reflect.
        if (excludedPrefixes != null) {
            for (String prefix : excludedPrefixes) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The frames of a throwable, at most maxFrames of them (the outermost are dropped). */
    public static StackTraceElement[] getStackTrace(Throwable throwable, int maxFrames, AgentLogger log) {
        StackTraceElement[] frames = throwable.getStackTrace();
        // Arrays.copyOf keeps the first maxFrames frames, the innermost ones, and drops the outer
        // ones. A negative maxFrames means no limit, and 0 empties the trace. Example: 40 frames
        // with maxFrames 25 keep frames 0 to 24. The logger is used only when cutting, so it must
        // be non-null then.
        if (maxFrames >= 0 && frames.length > maxFrames) {
            if (log.isDebugEnabled()) {
                log.debug(throwable + ": " + frames.length + " frames cut to " + maxFrames);
            }
            frames = Arrays.copyOf(frames, maxFrames);
        }
        return frames;
    }

    /** The frames where the marker was created. */
    public static StackTraceElement[] captureStackTrace(Throwable marker) {
        return marker.getStackTrace();
    }

    /** One frame a line, as in a thread dump. */
    public static String formatStackTrace(StackTraceElement[] frames) {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement frame : frames) {
            // Each frame is rendered with StackTraceElement.toString; an empty array gives an
            // empty string.
            text.append("\tat ").append(frame).append('\n');
        }
        return text.toString();
    }

    /** The thread's description and current stack. */
    public static String getStackDump(Thread thread) {
        return describe(thread) + '\n' + formatStackTrace(thread.getStackTrace());
    }
}
