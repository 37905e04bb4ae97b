/*
 * Tracks one current session id per handler: onSessionChanged sets it, stopSession clears it only
 * for a matching id, and isActive reports whether one is set. Subclasses build answers with
 * answer, stamped with skew-adjusted time, and pass them to deliver, which sends them through a
 * channel or queues them in pending. collectResults drains that queue for the submitter's poll.
 * processOperations runs handleOperation synchronously for each operation and gathers the answers.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the handlers of the metric-stream and business-transaction discovery sessions share: the session they serve
 * until the controller stops it, answers stamped with the controller's time, and the answers no channel took, kept
 * until collected.
 */
public abstract class AbstractTransientOperationHandler implements TransientOperationHandler {

    private final SkewHandler skewHandler;
    /**
     * Every access locks the list itself, since deliver, stopSession and collectResults may run on
     * different threads.
     */
    private final List<TransientEventData> pending = new ArrayList<TransientEventData>();
    /**
     * Volatile so that the polling thread sees session changes made elsewhere.
     */
    private volatile String sessionId;

    protected AbstractTransientOperationHandler(SkewHandler skewHandler) {
        this.skewHandler = skewHandler;
    }

    /** The answer to an operation, carrying these results, at the controller's time. */
    protected TransientEventData answer(TransientEvent operation, ITransientOperationResult[] results) {
        // The operation, its id, session and type are copied from the request so the answer can be
        // matched to it.
        TransientEventData answer = new TransientEventData();
        answer.setOperation(operation.getOperation());
        answer.setOpId(operation.getOpId());
        answer.setSessionId(operation.getSessionId());
        answer.setSessionType(operation.getSessionType());
        answer.setData(results);
        answer.setTimestamp(controllerTime());
        return answer;
    }

    private long controllerTime() {
        long now = Clock.now();
        SkewResult skew = skewHandler == null ? null : skewHandler.currentSkew();
        // Example: now 1,000,000 with an active skew of 250: positive gives 1,000,250, negative
        // 999,750; a null or inactive skew leaves the time unchanged.
        if (skew != null && skew.active) {
            now = skew.positive ? now + skew.offset : now - skew.offset;
        }
        return now;
    }

    /** The answers go up through the channel, or are kept until collected when there is none. */
    protected void deliver(Set<TransientEventData> answers, ServiceUplinkChannel channel) {
        if (channel != null) {
            // With a channel, pending is never touched.
            channel.sendResults(answers);
        } else {
            synchronized (pending) {
                pending.addAll(answers);
            }
        }
    }

    public Set<TransientEventData> processOperations(Set<TransientEvent> operations) {
        // A HashSet, so answers that are equal collapse into one; null operations give an empty
        // set.
        Set<TransientEventData> answers = new HashSet<TransientEventData>();
        if (operations != null) {
            for (TransientEvent operation : operations) {
                answers.add(handleOperation(operation));
            }
        }
        return answers;
    }

    public void scheduleOperation(TransientEvent operation, ServiceUplinkChannel channel) {
        // A single operation goes through the same path as a set of them.
        scheduleOperations(Collections.singleton(operation), channel);
    }

    public void onSessionChanged(String newSessionId) {
        sessionId = newSessionId;
    }

    public void stopSession(String stoppedSessionId) {
        // A null id or another session's id changes nothing; a matching stop also drops the
        // answers not yet collected.
        if (stoppedSessionId != null && stoppedSessionId.equals(sessionId)) {
            sessionId = null;
            synchronized (pending) {
                pending.clear();
            }
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isActive() {
        return sessionId != null;
    }

    public List<TransientEventData> collectResults() {
        synchronized (pending) {
            // Returns null rather than an empty list when nothing waits; sendResults accepts both.
            if (pending.isEmpty()) {
                return null;
            }
            // Copied and cleared under the same lock, so each answer is handed out only once.
            List<TransientEventData> results = new ArrayList<TransientEventData>(pending);
            pending.clear();
            return results;
        }
    }
}
