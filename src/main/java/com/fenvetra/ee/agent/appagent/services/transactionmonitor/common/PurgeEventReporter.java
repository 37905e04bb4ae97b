/*
 * Collects purged transaction contexts into one delayed warning event. recordPurge counts every
 * purge, keeps up to 50 descriptions, starts a one-minute deadline on the first purge of a batch
 * and asks the scheduler to run this task. run sends the report once the deadline has passed and
 * otherwise reschedules for the remaining time. Every method is synchronized on the instance, so
 * the recording threads and the scheduler thread share the count, the message list, the deadline
 * and the scheduled flag under one lock.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports to the controller when transaction contexts are purged.
 * It coalesces events into a single report (up to MAX_MESSAGES)
 * that is sent after a delay.
 */
class PurgeEventReporter implements Task {

    private static final int MAX_MESSAGES = 50;

    // 1-minute delay before sending report
    private static final long REPORT_DELAY_MS = 60000;

    private final ServiceContext eventService;
    private long flushDeadline;
    private final List<String> pendingMessages = new ArrayList<String>();
    private int purgeCount;
    /**
     * True while a run is queued, which stops scheduleFlush from queueing duplicate runs.
     */
    private boolean scheduled;

    PurgeEventReporter()
    {
        this.eventService = TransactionMonitorService3.getTransactionMonitor().getServiceContext();
    }

    /**
     * Records a purged transaction.
     *
     * @param ctx the context that was purged
     * @param key the key that identified the context, or null
     * @param reason the reason why the context was purged
     */
    synchronized void recordPurge(TransactionContext ctx, RequestContextKey key,
                                  TransactionContext.PurgeReason reason)
    {
        // Counted even after the message cap is reached; for example, 70 purges give a count of 70
        // but only 50 stored messages.
        purgeCount++;

        /*
         * Cap the number of stored messages.
         */
        if (pendingMessages.size() < MAX_MESSAGES)
        {
            pendingMessages.add("" + ConfigKeys.keyFor(reason, reason) + "" + (key != null ? key.describe() : ctx.toString()));
        }

        // Only the first purge of a batch sets the deadline, so later purges do not extend the
        // one-minute window.
        if (flushDeadline == 0)
        {
            flushDeadline = Clock.now() + REPORT_DELAY_MS;
        }

        scheduleFlush();
    }

    public synchronized void run()
    {
        // Cleared first so the scheduleFlush calls below are able to queue another run.
        scheduled = false;
        if (flushDeadline != 0 && flushDeadline <= Clock.now())
        {
            sendReport();
            // sendReport resets flushDeadline to 0, so this call schedules nothing until the next
            // purge sets a deadline again.
            if (AgentFlags.controlFlag) scheduleFlush();
        }
        else
        {
            // A run that fires before the deadline is requeued with the remaining delay.
            scheduleFlush();
        }
    }

    /**
     * Sends the event report to the controller.
     */
    private synchronized void sendReport()
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;

        final Map<String,String> detailProps = new HashMap<String,String>(pendingMessages.size());

        int count = 0;
        for (String msg : pendingMessages)
        {
            // Keys are 1-based positions, so three messages become keys 1, 2 and 3; with the
            // control flag set, only the first is kept.
            detailProps.put("" + (++count), msg);
            if (flag != 0)
            {
                break;
            }
        }

        pendingMessages.clear();

        final AgentEventData evt = new AgentEventData(
            Clock.now(),
            NotificationSeverity.WARN,
            EventType.AGENT_EVENT,
            detailProps,
            Integer.toString(purgeCount) + "");

        evt.setSubType("");
        AgentEventSender sender = new AgentEventSender(evt, eventService,
                AgentConfiguration.getScheduler());
        sender.send();

        // Resetting the deadline and count starts a new batch with the next recordPurge.
        flushDeadline = 0;
        purgeCount = 0;
    }

    private synchronized void scheduleFlush()
    {
        if (!scheduled && this.flushDeadline > 0)
        {
            TransactionContext.getStaticConfiguration();
            // If no cached configuration exists yet, nothing is queued and scheduled stays false,
            // so the next recordPurge or run tries again.
            if (TransactionContext.getCachedConfiguration() != null)
            {
                final long now = Clock.now();
                long delay = flushDeadline - now;
                // A deadline already in the past is clamped to a zero delay so the run happens at
                // once.
                if (delay < 0) delay = 0;
                TransactionContext.getCachedConfiguration().schedule(this,
                        delay, AgentTimeUnit.MILLISECONDS);
                scheduled = true;
            }
        }
    }
}
