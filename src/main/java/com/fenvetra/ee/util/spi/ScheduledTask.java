package com.fenvetra.ee.util.spi;

import java.util.concurrent.TimeoutException;

/** Handle on a task given to an {@link EnvironmentInfo}. */
public interface ScheduledTask {

    /** Stops further runs; true unless the task had already finished or been cancelled. */
    boolean cancel(boolean mayInterruptIfRunning);

    /** True once a one-shot task has run or any task was cancelled. */
    boolean isDone();

    /** Waits up to timeoutMillis for a one-shot task and returns its result (null for a plain task). */
    Object get(long timeoutMillis) throws TimeoutException;

    /** While disabled, the scheduled runs are skipped. */
    void setEnabled(boolean enabled);

    /** Waits up to timeoutMillis for a run in progress to end; true if none is running. */
    boolean waitFor(int timeoutMillis);
}
