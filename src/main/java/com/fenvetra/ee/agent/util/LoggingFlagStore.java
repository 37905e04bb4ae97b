/*
 * Holds one process-wide snapshot logging switch behind a singleton. It also holds a single
 * thread-time provider, created once when the class loads and shared by every caller of the static
 * getter.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.JavaThreadTimeProvider;
import com.fenvetra.ee.util.spi.ThreadTimeProvider;

/**
 * The snapshot logging switch (snapshot data also written to the agent's log), and the thread-time provider the
 * samplers and timers read.
 */
public final class LoggingFlagStore {

    private static final LoggingFlagStore INSTANCE = new LoggingFlagStore();
    private static final ThreadTimeProvider THREAD_TIME_PROVIDER = new JavaThreadTimeProvider();

    /**
     * Volatile so that a switch made on one thread is seen by every reader without locking. It
     * stays false until setEnabled is called.
     */
    private volatile boolean enabled;

    private LoggingFlagStore() {
    }

    public static LoggingFlagStore getInstance() {
        return INSTANCE;
    }

    public static ThreadTimeProvider getThreadTimeProvider() {
        return THREAD_TIME_PROVIDER;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
