package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The node's error counts since the last report: errors, HTTP code errors, error page errors, other errors, and
 * the count of each registered error by its id.
 */
public class ErrorMetrics {

    private final AtomicLong errors = new AtomicLong();
    private final AtomicLong httpCodeErrors = new AtomicLong();
    private final AtomicLong httpPageErrors = new AtomicLong();
    private final AtomicLong otherErrors = new AtomicLong();
    private final Map<Long, Long> errorsById = new HashMap<Long, Long>();

    public void incrementErrors(int count) {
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

    public synchronized void addErrorsForId(long errorId, long count) {
        Long previous = errorsById.get(errorId);
        errorsById.put(errorId, previous == null ? count : previous + count);
    }

    public long getErrors() {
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
