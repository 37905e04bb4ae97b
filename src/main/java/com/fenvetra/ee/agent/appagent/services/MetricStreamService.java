package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.ServiceUplinkChannel;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.SkewResult;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves the controller's metric-stream sessions: it keeps the session open until the controller stops it and
 * answers each of its operations, stamped with the controller's time. No operation or result of the first commit
 * names the metrics to stream, so an answer carries no values.
 */
public class MetricStreamService implements TransientOperationHandler {

    private final SkewHandler skewHandler;
    private final EnvironmentInfo scheduler;
    private final MetricCollector store;
    private final List<TransientEventData> pending = new ArrayList<TransientEventData>();
    private volatile String sessionId;

    public MetricStreamService(SkewHandler skewHandler, EnvironmentInfo scheduler, MetricCollector store) {
        this.skewHandler = skewHandler;
        this.scheduler = scheduler;
        this.store = store;
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.METRIC_STREAM;
    }

    public TransientEventData handleOperation(TransientEvent operation) {
        sessionId = operation.getSessionId();
        TransientEventData answer = new TransientEventData();
        answer.setOperation(operation.getOperation());
        answer.setOpId(operation.getOpId());
        answer.setSessionId(operation.getSessionId());
        answer.setSessionType(operation.getSessionType());
        answer.setData(new ITransientOperationResult[0]);
        answer.setTimestamp(controllerTime());
        return answer;
    }

    private long controllerTime() {
        long now = Clock.now();
        SkewResult skew = skewHandler == null ? null : skewHandler.currentSkew();
        if (skew != null && skew.active) {
            now = skew.positive ? now + skew.offset : now - skew.offset;
        }
        return now;
    }

    public Set<TransientEventData> processOperations(Set<TransientEvent> operations) {
        Set<TransientEventData> answers = new HashSet<TransientEventData>();
        if (operations != null) {
            for (TransientEvent operation : operations) {
                answers.add(handleOperation(operation));
            }
        }
        return answers;
    }

    public void scheduleOperations(final Set<TransientEvent> operations, final ServiceUplinkChannel channel) {
        if (operations == null || operations.isEmpty()) {
            return;
        }
        scheduler.schedule(new Runnable() {
            public void run() {
                Set<TransientEventData> answers = processOperations(operations);
                if (channel != null) {
                    channel.sendResults(answers);
                } else {
                    synchronized (pending) {
                        pending.addAll(answers);
                    }
                }
            }
        }, 0L, AgentTimeUnit.MILLISECONDS);
    }

    public void scheduleOperation(TransientEvent operation, ServiceUplinkChannel channel) {
        scheduleOperations(Collections.singleton(operation), channel);
    }

    public void onSessionChanged(String newSessionId) {
        sessionId = newSessionId;
    }

    public void stopSession(String stoppedSessionId) {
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
            if (pending.isEmpty()) {
                return null;
            }
            List<TransientEventData> results = new ArrayList<TransientEventData>(pending);
            pending.clear();
            return results;
        }
    }
}
