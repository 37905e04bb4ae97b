/*
 * One instance serves many samplers. Registration is synchronized, so only one task is ever
 * scheduled, and the sampler set is copy-on-write, so run can iterate while samplers come and go.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The shared clock of the samplers that sample at a fixed interval: one scheduled task runs every registered
 * sampler at the interval of the first one registered, while any is registered and sampling is enabled.
 */
public class CallStackOptions implements Task {

    private final Set<CallStackSampler> samplers = new CopyOnWriteArraySet<CallStackSampler>();
    /**
     * Static, so the switch applies to every instance; turning it off keeps the scheduled task but
     * makes each run return at once.
     */
    private static volatile boolean enabled = true;
    /**
     * Stays 0 until a task is first scheduled; later register calls do not change it.
     */
    private volatile int interval;
    private ScheduledTask task;

    public synchronized void register(CallStackSampler sampler, EnvironmentInfo scheduler, int interval) {
        samplers.add(sampler);
        if (task == null && enabled) {
            this.interval = interval;
            // Only the first registration while enabled schedules the task; later interval
            // arguments are ignored while it runs.
            task = scheduler.scheduleAtFixedRate(this, interval, interval, AgentTimeUnit.MILLISECONDS);
        }
    }

    public synchronized void unregister(CallStackSampler sampler, EnvironmentInfo scheduler) {
        samplers.remove(sampler);
        if (samplers.isEmpty() && task != null) {
            task.cancel(false);
            scheduler.remove(this);
            task = null;
        }
    }

    /** The interval the shared samplers run at, in milliseconds. */
    public int getInterval() {
        return interval;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public void run() {
        if (!enabled) {
            return;
        }
        for (CallStackSampler sampler : samplers) {
            sampler.run();
        }
    }
}
