/*
 * Ties one exit-call record and a transaction id to an InvocationDataCollector. The nested
 * SnapshotExitCallLocal's setDetailString copies a detail onto that record and logs a keyed entry
 * into the collector. The store starts on the shared default collector and swaps in a private one
 * before its first write, so the shared one is only read for its full state, never added to
 * through this store. Access goes through static helpers that take the store as an argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvocationDataCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

// Per-request store of the exit call being recorded; its snapshot exit call writes the detail back here.
class RequestDataStore
{
    private final TransactionRecord exitCall;
    private final String transactionId;
    /**
     * Starts as the shared default instance; resetCollector replaces it with a private one.
     */
    private InvocationDataCollector collector = InvocationDataCollector.defaultInstance;

    RequestDataStore(TransactionRecord exitCall, String transactionId) {
        this.exitCall = exitCall;
        this.transactionId = transactionId;
    }

    static TransactionRecord getExitCall(RequestDataStore store) {
        return store.exitCall;
    }

    static InvocationDataCollector getCollector(RequestDataStore store) {
        return store.collector;
    }

    /** Gives the store its own collector in place of the shared default one. */
    static void resetCollector(RequestDataStore store) {
        store.collector = new InvocationDataCollector();
    }

    String getTransactionId() {
        return transactionId;
    }


static class SnapshotExitCallLocal extends SnapshotExitCall
{
    private final RequestDataStore requestDataStore;
    /**
     * Decoded once when the class loads; index 2 is compared by identity in setDetailString, and
     * indexes 1 and 0 are joined into the collector entry's key and value.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        strings = decoded;
    }

    SnapshotExitCallLocal(RequestDataStore requestDataStore)
    {
        this.requestDataStore = requestDataStore;
    }

    public void setDetailString(String info)
    {
        // Nothing is recorded without an exit call or once the collector is full; while the
        // default collector is in place, this reads the shared instance's state.
        if ((RequestDataStore.getExitCall(this.requestDataStore) == null) ||
                (RequestDataStore.getCollector(this.requestDataStore).isCollectionFull())) {
            return;
        }
        // A reference comparison: only the very String instance in strings[2] matches, and an
        // equal string literal matches too, since both are interned. The detail is cleared, and
        // with primaryFlag 0 the call stops there; otherwise the same value is set back and
        // recorded below.
        if (info == strings[2]) {
            RequestDataStore.getExitCall(this.requestDataStore).setDetail(null);
            if (AgentFlags.primaryFlag == 0) {
                return;
            }
        }
        RequestDataStore.getExitCall(this.requestDataStore).setDetail(info);

        // Key: strings[1], the exit call's sequence, then the transaction id; value: the detail,
        // strings[0], then the target component id.
        StringBuilder el = new StringBuilder();
        el.append(strings[1]).append(RequestDataStore.getExitCall(this.requestDataStore).getSequence())
                .append(this.requestDataStore.getTransactionId());
        StringBuilder ex = new StringBuilder();
        ex.append(info).append(strings[0]).append(RequestDataStore.getExitCall(this.requestDataStore).getToComponentId());

        // Switches to a private collector before the first write, so the shared default instance
        // is never added to.
        if (RequestDataStore.getCollector(this.requestDataStore) == InvocationDataCollector.defaultInstance) {
            RequestDataStore.resetCollector(this.requestDataStore);
        }

        RequestDataStore.getCollector(this.requestDataStore).addValue(el.toString(), ex.toString());
    }

    public boolean isWirePropagated() {
        return false;
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
}
