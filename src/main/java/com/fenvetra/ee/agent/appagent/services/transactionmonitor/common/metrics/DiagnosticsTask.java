/*
 * Periodic task that drains the tracker's business-transaction diagnostic cache and exit-call
 * cache, publishing the first as one WARN agent-diagnostics event and logging the second. Each run
 * swaps a fresh empty map into the tracker before reading, so data recorded during the run goes to
 * the next window. The event spans from the tracker's last refresh time to a skew-adjusted time
 * taken at the start of the run, and that time becomes the next window's start. After enough runs
 * at the 60-second interval the task asks the tracker to reschedule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.RequestDiagnosticsData;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.EventServiceLocator;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.Task;

import java.util.Map;

class DiagnosticsTask implements Task {

    /**
     * The tracker whose caches, timestamps, logger and agent context this task reads and updates
     * through static accessors.
     */
    private final TransactionMetricsTracker owner;
    /**
     * Counts runs of this instance; read only for the interval switch.
     */
    private int runCount = 0;
    private long intervalSeconds;

    private static final String[] strings = {decode(""), decode(""), decode("")};

    DiagnosticsTask(TransactionMetricsTracker owner, long intervalSeconds) {
        this.owner = owner;
        this.intervalSeconds = intervalSeconds;
    }

    public void run() {
        // Swapping instead of reading then clearing means entries added after this point land in
        // the new map and are reported on the next run.
        final ActiveRequestMap
                snapshot = (ActiveRequestMap) TransactionMetricsTracker.getBusinessTransactionCache(owner).getAndSet(new ActiveRequestMap());
        // Taken before publishing so that the event end time and the next window's start are the
        // same instant.
        final long newRefreshTime = owner.getSkewAdjustedTime();
        if (!snapshot.isEmpty()) {
            Map requests = RequestSnapshotConverter.toMap(snapshot);
            Map ser = EventServiceLocator.getInstance().getEventService().toEventProperties(new RequestDiagnosticsData(requests));
            if(TransactionMetricsTracker.getLogger().isDebugEnabled()) {
                TransactionMetricsTracker.getLogger().debug(strings[0]+ser);
            }
            // The event starts at the previous refresh time; strings[1] serves as both the message
            // and the sub-type.
            AgentEventData data = new AgentEventData(TransactionMetricsTracker.getLastRefreshTime(owner),
                    NotificationSeverity.WARN,
                    EventType.AGENT_DIAGNOSTICS,
                    ser,
                    strings[1]);
            data.setEndTime(newRefreshTime);
            data.setSubType(strings[1]);
            TransactionMetricsTracker.getAgentContext(owner).publishEvent(data);
        }
        // Advanced even when nothing was published, so an empty window is not folded into the next
        // event's time range.
        TransactionMetricsTracker.setLastRefreshTime(owner, newRefreshTime);
        runCount ++;
        // switch to the longer interval after 15 runs at the 60 interval
        if(intervalSeconds == 60 && runCount >= 15) {
            owner.scheduleRefresh(5 * 60);
        }

        logExitCalls();
    }

    /**
     * Drains the exit-call cache by the same swap and logs a header line, then each metric's
     * toString, at info level. When AgentFlags.iterationGuard is non-zero, only the first entry is
     * logged.
     */
    private void logExitCalls() {
        int guard=AgentFlags.iterationGuard;
        ActiveRequestMap exitCalls = (ActiveRequestMap) TransactionMetricsTracker.getExitCallCache(owner).getAndSet(new ActiveRequestMap());
        if(exitCalls.size() > 0) {
            TransactionMetricsTracker.getLogger().info(strings[2]);
            for(Object entry : exitCalls.valueList()) {
                ExitCallMetric next = (ExitCallMetric) entry;
                TransactionMetricsTracker.getLogger().info(next.toString());
                if(guard != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Same position-keyed XOR transform as the sibling classes, with this class's own five keys;
     * the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = chars.length;
        for (int j = 0; j < i; j++) {
            char ch = chars[j];
            switch (j % 5) {
                case 0:
                    ch = (char) (ch ^ 0x51);
                    break;
                case 1:
                    ch = (char) (ch ^ 0x20);
                    break;
                case 2:
                    ch = (char) (ch ^ 0x6f);
                    break;
                case 3:
                    ch = (char) (ch ^ 0x4a);
                    break;
                case 4:
                    ch = (char) (ch ^ 0x3a);
                    break;
            }
            chars[j] = ch;
        }
        return new String(chars).intern();
    }

}
