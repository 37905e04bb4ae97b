/*
 * Relays a boolean setting to observers. Each config change is parsed, and only a switch from off
 * to on schedules a task that marks the Observable changed and notifies observers with REFRESH.
 * That notification runs on the scheduler's thread with no delay, not on the thread that delivered
 * the change. The collector passed in is only stored and handed back.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.ConfigChangeHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvent;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.Observable;

/**
 * The kernel's metric generator: the collectors of the agent's metrics (metricgeneration.MetricCollector) observe
 * it, and it tells them, on the agent's scheduler, to make their metrics again ({@link MetricGenerationEvent#REFRESH})
 * when the setting it is registered for switches metric generation on. It hands services the node's metric registry,
 * whose metrics are uploaded every interval.
 */
public class MetricGenerator extends Observable implements ConfigChangeHandler {

    private final EnvironmentInfo scheduler;
    private final MetricCollector metricCollector;
    /**
     * Volatile so that the value last written by onConfigChange is the one the next call compares
     * against, whichever thread makes that call.
     */
    private volatile boolean enabled;

    public MetricGenerator(CommonServices commonServices, EnvironmentInfo scheduler, boolean enabled,
                           MetricCollector metricCollector) {
        this.scheduler = scheduler;
        this.enabled = enabled;
        this.metricCollector = metricCollector;
    }

    public MetricCollector getMetricCollector() {
        return metricCollector;
    }

    public void onConfigChange(String key, String value) {
        // The key is ignored, and any value other than "true" in any case, null included, counts
        // as off. Example: when on, "TRUE" triggers no refresh because the state is unchanged;
        // when off, "true" refreshes; when on, "false" only stores false.
        boolean now = Boolean.parseBoolean(value);
        if (now != enabled) {
            enabled = now;
            if (now) {
                refresh();
            }
        }
    }

    private void refresh() {
        scheduler.schedule(new Task() {
            public void run() {
                // Observable.notifyObservers does nothing unless setChanged was called first, and
                // it clears that flag after notifying.
                setChanged();
                notifyObservers(MetricGenerationEvent.REFRESH);
            }
        }, 0L, AgentTimeUnit.MILLISECONDS);
    }
}
