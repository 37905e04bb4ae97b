/*
 * Forwards log messages to two reflectively resolved static callbacks and stops calling a callback
 * once it keeps failing. recordFailure formats each message with ReflectiveCallTargets.logFormat
 * and passes it to the entry and exit call specs through ReflectiveInvoker, counting failed calls
 * separately for each callback. flush invokes each still-enabled callback without an argument and
 * does not count failures. The shared singleton holds both counters and both disabled flags until
 * reset clears them.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Monitors failures for GUID callbacks and disables individual callbacks after threshold is reached.
 */
public class GuidFailureMonitor {

    /**
     * Created before the static logger and messages array are initialized, so the constructor must
     * not use either of them.
     */
    private static final GuidFailureMonitor INSTANCE = new GuidFailureMonitor();
    private static final Logger LOGGER = Logger.getLogger(unscrambleString( scrambleChars("")));

    /**
     * Reading these constants triggers initialization of ReflectiveCallTargets when the singleton
     * is built.
     */
    private final ReflectiveCallSpec primaryCall = ReflectiveCallTargets.entryCall;
    private final ReflectiveCallSpec secondaryCall = ReflectiveCallTargets.exitCall;
    private final AtomicInteger primaryFailures = new AtomicInteger(0);
    private final AtomicInteger secondaryFailures = new AtomicInteger(0);

    private boolean primaryDisabled = false;
    private boolean secondaryDisabled = false;

    private GuidFailureMonitor() {}

    /**
     * Passes the formatted message to each enabled callback and disables a callback
     * once it has failed more than LIMIT times.
     */
    public void recordFailure(String logMessage) {
        if (!primaryDisabled) {
            boolean success = ReflectiveInvoker.tryCallWithArg(primaryCall,
                    String.format(ReflectiveCallTargets.logFormat, logMessage));

            // With LIMIT 5, failures one to five keep the callback enabled; the sixth failed call
            // logs the count and sets the flag, after which this branch is skipped until reset.
            if (!success) {
                int failures = primaryFailures.incrementAndGet();
                if (failures > ReflectiveCallTargets.LIMIT) {
                    // Concatenating the AtomicInteger appends its current value, which another
                    // thread may already have raised past failures.
                    LOGGER.info(messages[2] + primaryFailures +
                            messages[0]);
                    primaryDisabled = true;
                }
            }
        }

        // The exit callback is tried whatever the entry callback's outcome was, and its counter is
        // independent.
        if (!secondaryDisabled) {
            boolean success = ReflectiveInvoker.tryCallWithArg(secondaryCall,
                    String.format(ReflectiveCallTargets.logFormat, logMessage));

            if (!success) {
                int failures = secondaryFailures.incrementAndGet();
                if (failures > ReflectiveCallTargets.LIMIT) {
                    LOGGER.info(messages[1] + secondaryFailures +
                            messages[0]);
                    secondaryDisabled = true;
                }
            }
        }
    }

    /**
     * Invokes each callback that has not been disabled.
     */
    public void flush() {
        // Failures here do not touch the counters, so flush alone never disables a callback.
        if (!primaryDisabled) {
            ReflectiveInvoker.tryCall(primaryCall);
        }
        if (!secondaryDisabled) {
            ReflectiveInvoker.tryCall(secondaryCall);
        }
    }

    public static GuidFailureMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Resets failure counters and callback status.
     */
    public void reset() {
        // Re-enables both callbacks, so six more failures of either one are needed to disable it
        // again.
        primaryFailures.set(0);
        secondaryFailures.set(0);
        primaryDisabled = false;
        secondaryDisabled = false;
    }

    private final static String[] messages = new String[] {
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
    };

    private static char[] scrambleChars(String message) {
        char[] chars = message.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 86;
        }
        return chars;
    }

    private static String unscrambleString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= i % 5 == 0 ? 82 : (i % 5 == 1 ? 37 : (i % 5 == 2 ? 42 : (i % 5 == 3 ? 104 : 86)));
        }
        return new String(chars).intern();
    }
}
