/*
 * publishEvent queues events under the pending lock and, once 500 are waiting, only counts further
 * ones per type. registerSender installs the sender and, on the first registration, schedules
 * flush at a fixed rate. flush takes a snapshot of the queue and drop counts, clears them, and
 * sends them as one batch with clock-skew metadata; after a failed send it merges them back ahead
 * of newer events. disable clears everything and turns publishEvent and flush into no-ops until
 * enable is called.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Batches the events services publish and hands a batch to the sender once per interval. At most
 * {@link #MAX_PENDING} events wait; past that an event is dropped and only counted, with the summary of the last
 * one dropped of its type. A batch the sender could not deliver is offered again with the next one.
 */
public class AgentEventService implements CommonServices {

    static final int MAX_PENDING = 500;
    /**
     * The metadata key; its value is the signed skew in milliseconds, written as a string.
     */
    static final String CLOCK_SKEW = "clockSkewMs";

    private final AgentLogger log;
    private final int intervalMillis;
    private final EnvironmentInfo scheduler;
    private final SkewHandler skewHandler;
    private final LinkedList<AgentEventData> pending = new LinkedList<AgentEventData>();
    /**
     * Counts and summaries are keyed by String.valueOf of the event type, so a null type is keyed
     * as "null".
     */
    private final Map<String, Long> dropped = new LinkedHashMap<String, Long>();
    private final Map<String, String> droppedSummaries = new LinkedHashMap<String, String>();
    private volatile EventSender sender;
    private volatile boolean enabled = true;
    private final EventThrottle throttle = new EventThrottle(this);

    /**
     * @param intervalMillis how long events wait before they are sent
     */
    public AgentEventService(AgentLogger log, int intervalMillis, EnvironmentInfo scheduler, SkewHandler skewHandler) {
        this.log = log;
        this.intervalMillis = intervalMillis;
        this.scheduler = scheduler;
        this.skewHandler = skewHandler;
    }

    public void publishEvent(AgentEventData event) {
        // Null events and events published while disabled are ignored, not counted as dropped.
        if (!enabled || event == null) {
            return;
        }
        synchronized (pending) {
            // Example: with 499 waiting the event is queued; with 500 it only adds one to its
            // type's count.
            if (pending.size() < MAX_PENDING) {
                pending.add(event);
                return;
            }
            String type = String.valueOf(event.getType());
            Long count = dropped.get(type);
            dropped.put(type, count == null ? 1L : count + 1);
            // Only the latest dropped summary per type is kept.
            droppedSummaries.put(type, event.getSummary());
        }
        // Logging happens outside the lock.
        if (log.isDebugEnabled()) {
            log.debug("event dropped, " + MAX_PENDING + " events wait already: " + event.getSummary());
        }
    }

    /** Sets the sender and starts sending a batch once per interval. */
    public void registerSender(EventSender sender) {
        // Scheduling happens only when no sender was set before, so a replacement sender reuses
        // the running task; the scheduler must not be null at that point.
        boolean first = this.sender == null;
        this.sender = sender;
        if (first) {
            scheduler.scheduleAtFixedRate(new Task() {
                public void run() {
                    flush();
                }
            }, intervalMillis, intervalMillis, AgentTimeUnit.MILLISECONDS);
        }
    }

    /** @return the agent's time, moved by the controller's clock skew when it is known */
    public long now() {
        long now = Clock.now();
        // Without a skew handler the raw agent clock is returned.
        return skewHandler == null ? now : skewHandler.toControllerTime(now);
    }

    public EventThrottle getEventThrottle() {
        return throttle;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
        synchronized (pending) {
            pending.clear();
            dropped.clear();
            droppedSummaries.clear();
        }
    }

    /**
     * Hands the waiting events to the sender; when it can't deliver them they wait for the next interval.
     *
     * @return whether there was nothing to send or the sender delivered it
     */
    boolean flush() {
        // The volatile field is read once, so the whole flush uses the same sender.
        EventSender s = sender;
        // Nothing is cleared here, so the events keep waiting for a later flush.
        if (s == null || !enabled) {
            return false;
        }
        EventBatch batch;
        synchronized (pending) {
            // Drop counts alone still produce a batch, so drops get reported.
            if (pending.isEmpty() && dropped.isEmpty()) {
                return true;
            }
            // Copies are taken so the queue can be cleared and refilled while the send runs
            // outside the lock.
            batch = new EventBatch(new ArrayList<AgentEventData>(pending), new LinkedHashMap<String, String>(droppedSummaries),
                    new LinkedHashMap<String, Long>(dropped), metadata());
            pending.clear();
            dropped.clear();
            droppedSummaries.clear();
        }
        boolean delivered;
        try {
            delivered = s.send(batch);
        } catch (RuntimeException e) {
            log.warn("sending events failed", e);
            delivered = false;
        }
        if (!delivered) {
            synchronized (pending) {
                List<AgentEventData> again = batch.getEvents();
                // room is never negative, since the queue is capped at 500. Example: 480 events
                // arrived during the send and the batch held 50, so room is 20 and only the
                // batch's last 20 go back.
                int room = MAX_PENDING - pending.size();
                // Inserted at the front, so older events stay ahead of the newer ones.
                pending.addAll(0, again.size() > room ? again.subList(again.size() - room, again.size()) : again);
                for (Map.Entry<String, Long> e : batch.getCounts().entrySet()) {
                    Long count = dropped.get(e.getKey());
                    // Counts add up; a summary recorded since the batch was taken is kept over the
                    // batch's older one.
                    dropped.put(e.getKey(), count == null ? e.getValue() : count + e.getValue());
                    if (!droppedSummaries.containsKey(e.getKey())) {
                        droppedSummaries.put(e.getKey(), batch.getSummaries().get(e.getKey()));
                    }
                }
            }
        }
        return delivered;
    }

    /** @return the skew the controller adds to the events' agent times to read them on its clock */
    private Map<String, String> metadata() {
        Map<String, String> metadata = new LinkedHashMap<String, String>();
        SkewResult skew = skewHandler == null ? null : skewHandler.currentSkew();
        // Example: an active skew of 300 gives "300" when positive and "-300" when negative; no
        // skew, or an inactive one, gives "0".
        long offset = skew == null || !skew.active ? 0L : skew.positive ? skew.offset : -skew.offset;
        metadata.put(CLOCK_SKEW, String.valueOf(offset));
        return metadata;
    }
}
