/*
 * Holds the process-wide limit on root-cause frames that ErrorContext.getDescription prints, and
 * the volatile field makes a new value visible to every thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

/** How many frames of an error's root cause its description shows (the controller's error configuration sets it). */
public final class RootCauseConfig {

    private static volatile int maxFrames = 5;

    private RootCauseConfig() {
    }

    public static void setMaxFrames(int frames) {
        // Negative values are ignored and the last valid limit stays; 0 is accepted and leaves
        // only the headline.
        if (frames >= 0) {
            maxFrames = frames;
        }
    }

    public static int getMaxFrames() {
        return maxFrames;
    }
}
