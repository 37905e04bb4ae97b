/*
 * Holds the logger names whose output is not reported. setIgnoredLoggerNames replaces the whole
 * set and isIgnored reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The loggers whose messages and throwables are not reported (the controller's error configuration names them). */
public final class LoggerIgnoreList {

    /**
     * Volatile and replaced as a whole, never changed in place, so a reader sees either the old
     * set or the new one.
     */
    private static volatile Set<String> ignoredLoggerNames = Collections.emptySet();

    private LoggerIgnoreList() {
    }

    public static void setIgnoredLoggerNames(String[] names) {
        // Null clears the list, and duplicate names collapse into one entry.
        ignoredLoggerNames = names == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(names)));
    }

    static boolean isIgnored(String loggerName) {
        return loggerName != null && ignoredLoggerNames.contains(loggerName);
    }
}
