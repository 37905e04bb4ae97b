/*
 * Forwards every event, unfiltered, from one shared instance to the sink that initLogger last set,
 * and drops events while no sink is set. The listener flags are only stored here and nothing in
 * this class reads them, so the send methods build and forward an event whatever the flags say.
 */
package com.fenvetra.ee.agent.debug;

import java.util.Collection;
import java.util.List;

/**
 * Hands the agent's debug events to the sink set up for an attached debugger. Each kind of event has a flag that
 * the debugger sets when it listens to that kind; code that would build an event checks the flag first.
 */
public final class AgentDebugEventSender implements DebugEventSink {

    /**
     * Each flag is public static volatile, so a write from any thread is seen by the next read
     * elsewhere; all start false.
     */
    public static volatile boolean hasEventListeners;
    public static volatile boolean hasMetricListeners;
    public static volatile boolean hasTransformationListeners;
    public static volatile boolean hasLogListeners;
    public static volatile boolean hasConfigChannelListeners;
    public static volatile boolean hasAgentListeners;
    public static volatile boolean hasSnapshotListeners;
    public static volatile boolean hasTSSListeners;
    public static volatile boolean hasBTChannelListeners;
    public static volatile boolean hasTransactionEventListeners;

    private static final AgentDebugEventSender INSTANCE = new AgentDebugEventSender();

    /**
     * Volatile so that a sink set on one thread is seen by the threads sending events.
     */
    private volatile DebugEventSink sink;

    private AgentDebugEventSender() {
    }

    public static AgentDebugEventSender getInstance() {
        return INSTANCE;
    }

    /** Sets where the events go. */
    public static void initLogger(DebugEventSink sink) {
        // Replaces any earlier sink; passing null makes later events be dropped.
        INSTANCE.sink = sink;
    }

    public void onEvent(AgentDebugEvent event) {
        // Reading the field once means a concurrent initLogger(null) between the check and the
        // call cannot cause a NullPointerException.
        DebugEventSink target = sink;
        if (target != null) {
            target.onEvent(event);
        }
    }

    public void sendMetricRegistrationEvent(List<?> metricDefinitions) {
        // The list is passed as one value, so it prints nested: "AgentDebugEvent metric
        // registration [[a, b]]".
        onEvent(new AgentDebugEvent("metric registration", metricDefinitions));
    }

    public void sendMetricRegistrationFailedEvent(List<?> metricDefinitions) {
        onEvent(new AgentDebugEvent("metric registration failed", metricDefinitions));
    }

    public void sendInvalidMetricsEvent(Collection<String> metricNames) {
        onEvent(new AgentDebugEvent("invalid metrics", metricNames));
    }

    public void sendRegisteredMetricsEvent(Object registrationType, Object request) {
        onEvent(new AgentDebugEvent("metrics registered", registrationType, request));
    }

    public void sendMetricSendEvent(Object metric) {
        onEvent(new AgentDebugEvent("metric sent", metric));
    }

    public void sendMetricSendFailureEvent(Object metric) {
        onEvent(new AgentDebugEvent("metric send failed", metric));
    }
}
