/*
 * Thread-safe map from a backend name to the exit call registered for it. Each key comes from
 * asking the naming policy for the backend name of an exit type and subtype. Two type/subtype
 * pairs that the policy names the same therefore share one entry, and a later put replaces the
 * earlier info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The exit call registered for naming each backend destination: one per name the naming policy gives an exit
 * type and subtype.
 */
public class ExitCallStore {

    private final DiscoveryFilter namingPolicy;
    private final ConcurrentHashMap<String, ExitCallInfo> calls = new ConcurrentHashMap<String, ExitCallInfo>();

    public ExitCallStore(DiscoveryFilter namingPolicy) {
        this.namingPolicy = namingPolicy;
    }

    public ExitCallInfo get(TransactionExitPointType type, String subtype) {
        return calls.get(key(type, subtype));
    }

    public void put(TransactionExitPointType type, String subtype, ExitCallInfo info) {
        // ConcurrentHashMap rejects null values, so info must be non-null or this throws
        // NullPointerException.
        calls.put(key(type, subtype), info);
    }

    private String key(TransactionExitPointType type, String subtype) {
        // String.valueOf turns a null name into the text "null", so every pair the policy leaves
        // unnamed shares that one key instead of failing on ConcurrentHashMap's null-key check.
        return String.valueOf(namingPolicy.resolveBackendName(type, subtype));
    }
}
