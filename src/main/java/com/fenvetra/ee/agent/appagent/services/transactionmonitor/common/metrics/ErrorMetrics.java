/*
 * Keeps four running error totals in atomic counters that any thread may add to without locking.
 * Per-error counts are forwarded to a sink the caller supplies and are not stored here. The totals
 * only grow through the increment methods and are never reset by this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.function.BiConsumer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The node's error counts: errors, HTTP code errors, error page errors and other errors; the count of each
 * registered error is handed on, by its id, to the per-error metric.
 */
public class ErrorMetrics {

    private final AtomicLong errors = new AtomicLong();
    private final AtomicLong httpCodeErrors = new AtomicLong();
    private final AtomicLong httpPageErrors = new AtomicLong();
    private final AtomicLong otherErrors = new AtomicLong();
    /**
     * Receives the error id first and the count second; what it does with them decides where
     * per-error values end up.
     */
    private final BiConsumer<Long, Long> perErrorSink;

    public ErrorMetrics(BiConsumer<Long, Long> perErrorSink) {
        this.perErrorSink = perErrorSink;
    }

    public void incrementErrors(int count) {
        // addAndGet keeps concurrent increments from losing updates; the count is added as given,
        // with no check on its sign.
        errors.addAndGet(count);
    }

    public void incrementHttpCodeErrors(int count) {
        httpCodeErrors.addAndGet(count);
    }

    public void incrementHttpPageErrors(int count) {
        httpPageErrors.addAndGet(count);
    }

    public void incrementOtherErrors(int count) {
        otherErrors.addAndGet(count);
    }

    /** Hands the count of one registered error, since the last report, to the per-error metric. */
    public void addErrorsForId(long errorId, long count) {
        // No lock is taken here, so concurrent callers reach the sink concurrently.
        perErrorSink.accept(errorId, count);
    }

    public long getErrors() {
        // The getters read the current totals; since nothing here resets them, they cover
        // everything counted since construction.
        return errors.get();
    }

    public long getHttpCodeErrors() {
        return httpCodeErrors.get();
    }

    public long getHttpPageErrors() {
        return httpPageErrors.get();
    }

    public long getOtherErrors() {
        return otherErrors.get();
    }
}
