package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.ResultTask;

/** The agent's scheduler: runs tasks once after a delay, or repeatedly, on its own threads. */
public interface EnvironmentInfo {

    /** Runs the task once after the delay. */
    ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit);

    /** Runs the task once after the delay; the returned handle's get(timeout) yields its result. */
    ScheduledTask schedule(ResultTask<?> task, long delay, AgentTimeUnit unit);

    /** Runs the task after initialDelay, then again period after the end of each run. */
    ScheduledTask schedule(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    /** Runs the task after initialDelay, then every period from the start of the first run. */
    ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    /** Takes a task that has not started yet out of the queue; true if it was there. */
    boolean remove(Runnable task);

    /** Drops cancelled tasks from the queue at once. */
    void purge();
}
