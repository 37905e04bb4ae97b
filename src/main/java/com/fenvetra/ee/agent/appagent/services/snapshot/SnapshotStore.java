/*
 * Gates live in a map keyed by business-transaction id and expire lazily. No timer removes them:
 * the check that finds one past its duration removes it and records the end time, which then
 * drives throttling. Both maps are concurrent, so request threads can start, check and expire
 * sessions without locking.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The diagnostic sessions of the business transactions: a session's gate lets its snapshots through for the
 * session's duration; after it, the transaction gets no new session for the call-stack quiet time; at most
 * SnapshotService.getSessionLimit() sessions run at once.
 */
public class SnapshotStore {

    private static final int DEFAULT_SESSION_MINUTES = 10;

    private final CallStackConfig config;
    private final Map<Long, SnapshotGate> gates = new ConcurrentHashMap<Long, SnapshotGate>();
    private final Map<Long, Long> endedAt = new ConcurrentHashMap<Long, Long>();

    public SnapshotStore(CallStackConfig config) {
        this.config = config;
    }

    public SnapshotGate startSession(SnapshotPolicy policy, BusinessTransaction2 bt, String reason,
                                     SnapshotCollectionState state, String guid) {
        SnapshotGate gate = new SnapshotGate(policy, bt, true, reason);
        gate.setStartTime(System.currentTimeMillis());
        // A missing state or a non-positive duration falls back to 10 minutes, so the gate stays
        // open 10 * 60000 = 600000 ms.
        int minutes = state != null && state.getDurationMinutes() > 0 ? state.getDurationMinutes() : DEFAULT_SESSION_MINUTES;
        gate.setMinInterval(minutes * 60000);
        // Without a collection state, the session may collect as many snapshots as the session
        // limit.
        gate.setMaxCount(state != null ? state.getSnapshotsToCollect() : SnapshotService.getSessionLimit());
        gate.setMaxActive(SnapshotService.getSessionLimit());
        gate.setLabel(guid);
        gate.setCollectionState(state);
        // Replaces any gate already stored for the transaction, restarting its session.
        gates.put(bt.getId(), gate);
        return gate;
    }

    /** The gate of the transaction's running session, or null. */
    public SnapshotGate getSnapshotGate(long btId) {
        return isSessionActive(btId) ? gates.get(btId) : null;
    }

    public boolean isSessionActive(long btId) {
        SnapshotGate gate = gates.get(btId);
        if (gate == null) {
            return false;
        }
        if (System.currentTimeMillis() - gate.getStartTime() < gate.getMinInterval()) {
            return true;
        }
        // Expiry happens here as a side effect, and the end time recorded next starts the quiet
        // time checked by isSessionThrottled.
        gates.remove(btId);
        endedAt.put(btId, System.currentTimeMillis());
        return false;
    }

    /** A session ended within the quiet time (minutes) before now. */
    public boolean isSessionThrottled(long btId) {
        Long ended = endedAt.get(btId);
        // The quiet time is multiplied as a long: 5 minutes means 300000 ms after the recorded
        // end.
        return ended != null && System.currentTimeMillis() - ended < config.getQuietTime() * 60000L;
    }

    public boolean isSessionLimitReached() {
        int active = 0;
        for (Long btId : gates.keySet()) {
            // Counting through isSessionActive also expires stale gates; the concurrent map lets
            // them be removed while its keys are iterated.
            if (isSessionActive(btId)) {
                active++;
            }
        }
        return active >= SnapshotService.getSessionLimit();
    }
}
