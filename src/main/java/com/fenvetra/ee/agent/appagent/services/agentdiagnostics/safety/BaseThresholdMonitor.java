/*
 * A subclass supplies the logger and the two reactions. watch schedules check at a fixed period on
 * the environment's scheduler. check moves a single flag between two states, so each reaction
 * fires once per transition, not at every check. The gap between full and half full keeps a queue
 * that hovers near capacity from flipping back and forth.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

/**
 * Watches a bounded queue of the agent: once the queue is full the component is degraded ({@link #onDegraded}),
 * and once it has drained below half its capacity it has recovered ({@link #onRecovered}).
 */
public abstract class BaseThresholdMonitor {

    private final EnvironmentInfo environment;
    private final String componentName;
    private final String componentType;
    /**
     * volatile, so the scheduled check and any direct caller of check see the latest state.
     */
    private volatile boolean degraded;

    protected BaseThresholdMonitor(CommonServices services, EnvironmentInfo environment, IConfigManager configManager,
                                   String componentName, String componentType) {
        this.environment = environment;
        this.componentName = componentName;
        this.componentType = componentType;
    }

    protected abstract Logger getLogger();

    protected abstract void onDegraded(BoundedQueue queue);

    protected abstract void onRecovered(BoundedQueue queue);

    /** Checks the queue every period (ms) from now on. */
    public void watch(final BoundedQueue queue, long periodMillis) {
        // The first check runs one period after watch is called, not at once, and each call to
        // watch schedules one more task.
        this.environment.schedule(new Runnable() {
            public void run() {
                check(queue);
            }
        }, periodMillis, periodMillis, AgentTimeUnit.MILLISECONDS);
    }

    /** Compares the queue's size with its capacity and tells of a change of state. */
    public void check(BoundedQueue queue) {
        int capacity = queue.getLimit().capacity();
        // Capacity 100: a size of 100 degrades the component; it stays degraded at 60, because 100
        // / 2 is 50, and recovers at 49.
        if (!this.degraded && queue.size() >= capacity) {
            this.degraded = true;
            // A component type "buffer" named "events" with capacity 100 logs "buffer events queue
            // full: 100".
            getLogger().warn(this.componentType + ' ' + this.componentName + " queue full: " + capacity);
            onDegraded(queue);
        } else if (this.degraded && queue.size() < capacity / 2) {
            this.degraded = false;
            onRecovered(queue);
        }
    }
}
