/*
 * Collects one request's EUM metadata in an EnumMap: the start time set at construction, the entry
 * data or action, the exit-call count, an error flag, a clear flag and the node count. The static
 * hooks reach the data through the transaction. All map access locks on the instance, so updates
 * from different threads do not interleave. The timestamp also serves as the marker and the
 * session id. After markUsed, isEnabled stays false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.util.Clock;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The EUM metadata of one request: when it started, the data its snapshot gathered, its exit calls and error, and
 * the nodes it went through; formatted by {@link EumMetadataFormatter} for the page.
 */
public class EumDatabase implements EumMetadataBuilder {

    /**
     * EnumMap iterates keys in declaration order, not in the order they were put.
     */
    private final Map<EUMMetadataKey, Object> metadata = new EnumMap<EUMMetadataKey, Object>(EUMMetadataKey.class);
    private int exitCalls;
    /**
     * Volatile so that markUsed on one thread stops isEnabled on another without a lock.
     */
    private volatile boolean used;

    public EumDatabase() {
        metadata.put(EUMMetadataKey.TIMESTAMP, Clock.now());
    }

    /** An exit call of the transaction finished: counted in its metric statistics. */
    public static void onExitCallFinished(TransactionContext5 transaction) {
        EumDatabase data = transaction == null ? null : transaction.getEumData();
        if (data != null) {
            synchronized (data) {
                // After three finished exit calls, METRIC_STATS holds 3.
                data.exitCalls++;
                data.metadata.put(EUMMetadataKey.METRIC_STATS, data.exitCalls);
            }
        }
    }

    /** The transaction's exit-call context is gone: its EUM data starts again. */
    public static void clearContext(TransactionContext5 transaction) {
        EumDatabase data = transaction == null ? null : transaction.getEumData();
        if (data != null) {
            synchronized (data) {
                // The timestamp survives the clear so the marker and session id stay the same. The
                // count restarts at 0, and CLEAR records that a reset happened.
                Object timestamp = data.metadata.get(EUMMetadataKey.TIMESTAMP);
                data.metadata.clear();
                data.metadata.put(EUMMetadataKey.TIMESTAMP, timestamp);
                data.exitCalls = 0;
                data.metadata.put(EUMMetadataKey.CLEAR, Boolean.TRUE);
            }
        }
    }

    /** The snapshot's data at the end of the transaction. */
    public synchronized void update(Map<String, String> data, boolean ended) {
        // A null map is stored only when ended, so a null update in mid-transaction keeps an
        // earlier action.
        if (data != null || ended) {
            metadata.put(EUMMetadataKey.ENTRY, data);
        }
    }

    /** The id the request's snapshot and its page's EUM data share: the metadata's marker. */
    public String getSessionId() {
        return getMarkerValue();
    }

    /** A snapshot of the request was started for this reason: the page's data names it until the snapshot's own data (update) replaces it. */
    public synchronized void recordAction(String action, boolean ended) {
        // Unless ended, an action is stored only while no entry exists, so it never replaces
        // snapshot data or an earlier action.
        if (action != null && (ended || !metadata.containsKey(EUMMetadataKey.ENTRY))) {
            metadata.put(EUMMetadataKey.ENTRY, action);
        }
    }

    public synchronized void markError() {
        metadata.put(EUMMetadataKey.CHECKSUM, Boolean.FALSE);
    }

    @Override
    public boolean isEnabled() {
        return !used && EumConfigManager.getInstance().isInjectionActive();
    }

    @Override
    public String getEntryPoint() {
        HttpRequestData request = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getRequestData();
        return request == null ? null : request.getTargetName();
    }

    @Override
    public void markUsed() {
        used = true;
    }

    @Override
    public synchronized String getMarkerValue() {
        // After clearContext the value is unchanged, since the timestamp is kept.
        return String.valueOf(metadata.get(EUMMetadataKey.TIMESTAMP));
    }

    @Override
    public synchronized StringBuilder appendTo(StringBuilder builder) {
        StringBuilder result = builder == null ? new StringBuilder() : builder;
        List<String> entries = EumMetadataFormatter.formatAll(metadata, false);
        for (int i = 0; i < entries.size(); i++) {
            // For entries a, b and c the result is "a;b;c"; an empty list appends nothing.
            result.append(i == 0 ? "" : ";").append(entries.get(i));
        }
        return result;
    }

    @Override
    public String buildValue() {
        // Formats into a new builder on every call; nothing is cached.
        return appendTo(null).toString();
    }

    @Override
    public synchronized void setNodeCount(int nodeCount) {
        metadata.put(EUMMetadataKey.SIZE, nodeCount);
    }
}
