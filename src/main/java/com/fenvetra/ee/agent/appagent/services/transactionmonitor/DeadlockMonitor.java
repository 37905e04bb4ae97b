/*
 * Scheduled deadlock checker. applyConfig cancels any running schedule and, given a positive
 * interval and a scheduler, starts a new one that calls run. run skips the check while the channel
 * reports the agent disabled, and it logs runtime failures from detect instead of letting them
 * escape. detect asks the subclass for deadlocked thread ids and fetches their thread info with
 * lock details. It logs and timestamps the set only when it differs from the set last reported.
 * detect is synchronized, so scheduled and direct calls never interleave on the reported set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLockRegistry;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadSnapshot;
import com.fenvetra.ee.agent.commonservices.AgentClock;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Set;

/**
 * Looks for deadlocked threads every {@code config} seconds on the agent's scheduler, while the agent is enabled.
 * A deadlock not seen before is written to the log: each thread with its stack, then the chain of locks between them.
 */
public abstract class DeadlockMonitor implements TransactionMonitor2, Task {

    protected static final int DEFAULT_INTERVAL_SECONDS = 60;

    /**
     * The JVM's thread bean, protected so subclasses can reach it; detect uses it to fetch the
     * deadlocked threads' details.
     */
    protected final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    /** Seconds between two checks; 0 or less: no periodic check. */
    protected int config = DEFAULT_INTERVAL_SECONDS;

    private final AgentClock clock;
    private final EnvironmentInfo scheduler;
    private final IConfigurationChannel channel;
    private final AgentLogger logger;
    private volatile ScheduledTask task;
    /**
     * Ids of the deadlock last logged, compared as a set, so the same threads returned in another
     * order count as already reported.
     */
    private Set<Long> reported = new HashSet<Long>();
    /**
     * Volatile so getLastDetectionTime can be read without taking the detect lock.
     */
    private volatile long lastDetectionTime;

    protected DeadlockMonitor(AgentClock clock, EnvironmentInfo scheduler, IConfigurationChannel channel, AgentLogger logger) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.channel = channel;
        this.logger = logger;
    }

    /** @return the ids of the deadlocked threads, or null if there are none. */
    protected abstract long[] getDeadlockedThreads();

    protected void applyConfig(int intervalSeconds) {
        // Cancelling first means a change of interval never leaves two schedules running; an
        // interval of 0 or less, or a missing scheduler, just leaves checking stopped while still
        // recording the interval.
        stop();
        config = intervalSeconds;
        if (scheduler != null && intervalSeconds > 0) {
            task = scheduler.scheduleAtFixedRate(this, intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
        }
    }

    public void stop() {
        // Reads the volatile field once so the null check and the cancel act on the same task;
        // cancel(false) lets a check already running finish.
        ScheduledTask t = task;
        if (t != null) {
            t.cancel(false);
            task = null;
        }
    }

    public void run() {
        // With no channel the check always runs.
        if (channel != null && !channel.isAgentEnabled()) {
            return;
        }
        try {
            detect();
        } catch (RuntimeException e) {
            logger.warn("deadlock check failed", e);
        }
    }

    public synchronized ThreadInfo[] detect() {
        long[] ids = getDeadlockedThreads();
        if (ids == null || ids.length == 0) {
            // Clearing on a clean check means a deadlock found after a check that found none is
            // logged again.
            reported.clear();
            return new ThreadInfo[0];
        }
        // Asks for locked monitors and synchronizers too, which the lock chain in the log needs;
        // an entry can be null for a thread that is no longer alive.
        ThreadInfo[] infos = threadMXBean.getThreadInfo(ids, true, true);
        Set<Long> found = new HashSet<Long>();
        for (long id : ids) {
            found.add(id);
        }
        // For example, threads {5, 7} are logged once, a later check finding {5, 7} again stays
        // silent, and {5, 7, 9} is logged as new.
        if (!found.equals(reported)) {
            reported = found;
            // Falls back to the system clock when no agent clock was given.
            lastDetectionTime = clock != null ? clock.now() : System.currentTimeMillis();
            logger.warn(describe(infos));
        }
        return infos;
    }

    /** @return when the last new deadlock was found, 0 if none was. */
    public long getLastDetectionTime() {
        return lastDetectionTime;
    }

    private String describe(ThreadInfo[] infos) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        writer.println("deadlock between " + infos.length + " threads");
        // Each non-null thread is printed and registered with the lock registry, whose dump then
        // ends the text with the lock chain between them.
        ThreadLockRegistry locks = new ThreadLockRegistry();
        for (ThreadInfo info : infos) {
            if (info != null) {
                writer.print(info);
                locks.register(new ThreadSnapshot(info));
            }
        }
        locks.dumpLockInfo(writer);
        writer.flush();
        return text.toString();
    }
}
