package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.commonservices.ServiceUplinkChannel;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.SkewResult;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transientoperations.DiscoveredTransactionsResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves the controller's business-transaction discovery sessions: while a session is open, the business
 * transactions the registry discovers or creates are collected, and each operation of the session is answered with
 * those found since the last answer, stamped with the controller's time.
 */
public class BtDiscoveryHandler implements TransientOperationHandler {

    private final SkewHandler skewHandler;
    private final Set<String> discovered = new LinkedHashSet<String>();
    private final List<TransientEventData> pending = new ArrayList<TransientEventData>();
    private volatile String sessionId;

    public BtDiscoveryHandler(SkewHandler skewHandler) {
        this.skewHandler = skewHandler;
    }

    /** The registry met a transaction of this name and type (registered with the controller or not). */
    public void markDiscovered(String name, TransactionEntryPointType type, boolean registered) {
        if (isActive() && name != null) {
            synchronized (discovered) {
                discovered.add(type + ":" + name);
            }
        }
    }

    /** The registry created a business transaction. */
    public void onTransactionCreated(BusinessTransaction2 transaction) {
        if (transaction != null) {
            markDiscovered(transaction.getDisplayName(), transaction.getEntryPointType(), transaction.getId() > 0L);
        }
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY;
    }

    public TransientEventData handleOperation(TransientEvent operation) {
        sessionId = operation.getSessionId();
        DiscoveredTransactionsResult result = new DiscoveredTransactionsResult();
        synchronized (discovered) {
            result.setTransactions(discovered.toArray(new String[discovered.size()]));
            discovered.clear();
        }
        TransientEventData answer = new TransientEventData();
        answer.setOperation(operation.getOperation());
        answer.setOpId(operation.getOpId());
        answer.setSessionId(operation.getSessionId());
        answer.setSessionType(operation.getSessionType());
        answer.setData(new ITransientOperationResult[] {result});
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

    public void scheduleOperations(Set<TransientEvent> operations, ServiceUplinkChannel channel) {
        if (operations == null || operations.isEmpty()) {
            return;
        }
        Set<TransientEventData> answers = processOperations(operations);
        if (channel != null) {
            channel.sendResults(answers);
        } else {
            synchronized (pending) {
                pending.addAll(answers);
            }
        }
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
            synchronized (discovered) {
                discovered.clear();
            }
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
