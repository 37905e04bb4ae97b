/*
 * Keeps the ordered set of counted class names, capped at maxClasses. startCounting and
 * stopCounting turn the InstanceCountManager's monitoring and a fixed-rate schedule of run() on
 * and off together, and a non-null sampleTask means counting is running. Each run publishes one
 * MEMORY event that carries the counts. The counts come from the InstanceCounter made by the
 * factory, or from the instance tracker's recorded counts when the factory returned none. Changes
 * to the class list, starting, stopping and counting all synchronize on this object.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor2;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Instance counting of the object monitor: the classes to count (a comma-separated list, at most maxClasses), their
 * constructors bound to the count interceptor while counting runs (InstanceCountManager), and every sampleInterval
 * seconds the live instances of each, from the JVM's class histogram when it can be had, else from the instances
 * the interceptor recorded, reported as a memory event.
 */
public class InstanceCountSupport implements Task {

    private static final Logger log = Logger.getLogger(InstanceCountSupport.class.getName());

    /** Interception switched off while the agent is hot-disabled. */
    static volatile boolean disabled;

    /**
     * A new cap applies only the next time setClassList runs; names already kept stay.
     */
    public volatile int maxClasses = 20;
    /**
     * Read only by startCounting, where it serves as both the initial delay and the period in
     * seconds, so a change takes effect after the next stop and start.
     */
    public volatile int sampleInterval = 60;

    private final IConfigurationChannel channel;
    private final EnvironmentInfo scheduler;
    private final CommonServices events;
    private final InstanceCounter counter;
    private final Set<String> classNames = new LinkedHashSet<String>();
    private ScheduledTask sampleTask;

    public InstanceCountSupport(IConfigurationChannel channel, EnvironmentInfo scheduler, ObjectMemoryMonitor2 store,
                                CommonServices events) {
        this.channel = channel;
        this.scheduler = scheduler;
        this.events = events;
        // The factory result may be null, and count() then falls back to the interceptor's
        // records.
        this.counter = InstanceCounterFactory.create(new ConfigLogListener(log), events);
    }

    /** Tells the controller that instances can only be counted from the interceptor's records. */
    static void reportUnavailable(CommonServices events, String message) {
        // The event has INFO severity and no properties; the text is the only payload.
        AgentEventData event = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO,
                EventType.MEMORY, Collections.<String, String>emptyMap(), message);
        events.publishEvent(event);
    }

    public void enable() {
        disabled = false;
    }

    public void disable() {
        disabled = true;
    }

    public synchronized void setClassList(String value) {
        Set<String> names = StringUtils.splitToSet(value);
        // While counting runs, the old names are stopped before the set is cleared, so the manager
        // releases exactly the classes it started.
        if (sampleTask != null) {
            ObjectMonitorService.getMonitorController().getInstanceCountManager().stopMonitoring(classNames);
        }
        classNames.clear();
        for (String name : names) {
            // Names are kept in iteration order up to the cap; for example, with maxClasses 2, the
            // list "A,B,C" keeps A and B and logs a warning at C.
            if (classNames.size() >= maxClasses) {
                log.warn("instance counting limited to " + maxClasses + " classes; " + name + " and later not counted");
                break;
            }
            classNames.add(name);
        }
        // An empty new list leaves nothing monitored, while the schedule keeps running.
        if (sampleTask != null && !classNames.isEmpty()) {
            ObjectMonitorService.getMonitorController().getInstanceCountManager().startMonitoring(classNames);
        }
    }

    public void setMaxClasses(int maxClasses) {
        this.maxClasses = maxClasses;
    }

    public synchronized void startCounting() {
        // Without class names, or when counting already runs, nothing is started, so a repeated
        // call does not schedule a second task.
        if (classNames.isEmpty() || sampleTask != null) {
            return;
        }
        ObjectMonitorService.getMonitorController().getInstanceCountManager().startMonitoring(classNames);
        sampleTask = scheduler.scheduleAtFixedRate(this, sampleInterval, sampleInterval, AgentTimeUnit.SECONDS);
    }

    public synchronized void stopCounting() {
        if (sampleTask == null) {
            return;
        }
        // cancel(false) lets a sample already in progress finish; only later runs are stopped.
        sampleTask.cancel(false);
        sampleTask = null;
        ObjectMonitorService.getMonitorController().getInstanceCountManager().stopMonitoring(classNames);
    }

    public void run() {
        // Skipped while hot-disabled, or until the configuration channel reports the agent
        // initialized and enabled.
        if (disabled || !channel.isInitializedAndAgentEnabled()) {
            return;
        }
        Map<String, Long> counts = count();
        Map<String, String> properties = new HashMap<String, String>();
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            // Each count becomes a string property keyed by class name; for example, {Foo=12}
            // gives the property Foo="12".
            properties.put(e.getKey(), String.valueOf(e.getValue()));
        }
        events.publishEvent(new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY,
                properties, "instance counts: " + counts));
    }

    /** The live instances of each counted class. */
    synchronized Map<String, Long> count() {
        // Synchronized with setClassList, so the set cannot change in the middle of a count.
        if (counter != null) {
            return counter.count(classNames);
        }
        Map<String, Long> counts = new HashMap<String, Long>();
        for (Map.Entry<String, Integer> e : ObjectMonitorService.getMonitorController().getInstanceTracker()
                .getCounts().entrySet()) {
            // The recorded counts are filtered to the current list; classes with no records are
            // absent rather than zero.
            if (classNames.contains(e.getKey())) {
                counts.put(e.getKey(), e.getValue().longValue());
            }
        }
        return counts;
    }
}
