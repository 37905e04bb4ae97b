package com.fenvetra.ee.agent.util;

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
        return thread.getName() + '[' + thread.getId() + ']';
    }

    public static StackTraceElement[] getStackTrace(Thread thread) {
        return thread.getStackTrace();
    }

    /** The frames of a throwable, at most maxFrames of them (the outermost are dropped). */
    public static StackTraceElement[] getStackTrace(Throwable throwable, int maxFrames, AgentLogger log) {
        StackTraceElement[] frames = throwable.getStackTrace();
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
            text.append("\tat ").append(frame).append('\n');
        }
        return text.toString();
    }

    /** The thread's description and current stack. */
    public static String getStackDump(Thread thread) {
        return describe(thread) + '\n' + formatStackTrace(thread.getStackTrace());
    }
}
