/*
 * Tracks whether the controller can be reached, from connectivity events, and decides at each
 * interval close whether that interval's metrics may go out. onConnectivityEvent records when a
 * loss began, and onIntervalClosed compares that moment with the timeout. The fields are volatile,
 * so a close sees the state last written by the thread that delivered an event. The warning is
 * logged and published once per loss, and the flag is cleared when the connection comes back.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityEvent;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityListener;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Follows whether the controller can be reached while metrics are aggregated: when it was lost for longer than
 * the timeout at the close of an interval, the metrics of that interval wait for upload, and an agent event says
 * so once per loss.
 */
public class AggregationMetricHandler implements ConnectivityListener {

    private final AgentLogger log;
    private final CommonServices events;
    private final int timeoutMillis;
    private volatile boolean connected = true;
    private volatile long lostSince;
    private volatile boolean reported;

    public AggregationMetricHandler(AgentLogger log, CommonServices events, int timeoutMillis) {
        this.log = log;
        this.events = events;
        this.timeoutMillis = timeoutMillis;
    }

    public void onConnectivityEvent(ConnectivityEvent event) {
        if (event.isConnected()) {
            connected = true;
            reported = false;
        } else if (connected) {
            connected = false;
            lostSince = event.getTimestamp();
        }
    }

    /**
     * Called when an interval closes.
     *
     * @return whether the controller was reachable, or lost for less than the timeout
     */
    public boolean onIntervalClosed(long now) {
        // Example: timeout 60000 and lost at 1000; a close at 50000 gives 49000 < 60000, so true;
        // a close at 70000 gives false.
        if (connected || now - lostSince < timeoutMillis) {
            return true;
        }
        if (!reported) {
            reported = true;
            String summary = "Metrics wait for upload: the controller is unreachable since " + lostSince;
            log.warn(summary);
            events.publishEvent(new AgentEventData(now, NotificationSeverity.WARN, EventType.AGENT_STATUS, null, summary));
        }
        return false;
    }
}
