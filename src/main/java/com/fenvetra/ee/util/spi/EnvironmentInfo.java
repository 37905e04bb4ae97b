package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.ResultTask;
import com.fenvetra.ee.util.javaspecific.Task;

/** The agent's scheduler: runs tasks once after a delay, or repeatedly, on its own threads. */
public interface EnvironmentInfo {

    /** Runs the task once after the delay. */
    ScheduledTask schedule(Task task, long delay, AgentTimeUnit unit);

    /** Runs the task once after the delay; the returned handle's get(timeout) yields its result. */
    ScheduledTask schedule(ResultTask<?> task, long delay, AgentTimeUnit unit);

    /** Runs the task after initialDelay, then again period after the end of each run. */
    ScheduledTask schedule(Task task, long initialDelay, long period, AgentTimeUnit unit);

    /** Runs the task after initialDelay, then every period from the start of the first run. */
    ScheduledTask scheduleAtFixedRate(Task task, long initialDelay, long period, AgentTimeUnit unit);

    /** Takes a task that has not started yet out of the queue; true if it was there. */
    boolean remove(Task task);
}
