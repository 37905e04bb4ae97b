/*
 * Wraps a fixed-capacity ArrayBlockingQueue whose offer never blocks. A full queue turns the
 * record into a counted drop, which is passed to the trace handler only when trace logging is on.
 * Consumers drain it with poll, which returns null when the queue is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.ConfigLogListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The statistics records waiting to be aggregated, at most {@code capacity} of them. A record offered to a full
 * queue is dropped; with trace logging on it is handed to the trace handler first.
 */
public class BoundedStatsQueue<T> {

    private final ArrayBlockingQueue<T> queue;
    private final ConfigLogListener log;
    private final QueueTraceHandler traceHandler;
    /**
     * Running total of records dropped since construction, shared by all producer threads and
     * never reset.
     */
    private final AtomicLong dropped = new AtomicLong();

    public BoundedStatsQueue(int capacity, ConfigLogListener log, QueueTraceHandler traceHandler) {
        // ArrayBlockingQueue rejects a capacity below 1, so the capacity must be positive.
        this.queue = new ArrayBlockingQueue<T>(capacity);
        this.log = log;
        this.traceHandler = traceHandler;
    }

    public boolean offer(T item) {
        if (queue.offer(item)) {
            return true;
        }
        long count = dropped.incrementAndGet();
        if (log.isTraceEnabled()) {
            // The message carries the running total, so the third drop reads "(3 so far)".
            traceHandler.processTraced(item, "statistics queue full, record dropped (" + count + " so far)");
        }
        return false;
    }

    public T poll() {
        return queue.poll();
    }
}
