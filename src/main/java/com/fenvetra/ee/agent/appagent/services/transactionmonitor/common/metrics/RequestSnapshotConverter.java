/*
 * Copies a map of request counts into an ordered map of strings, with one entry per input key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.BusinessTransactionStats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the requests counted per transaction name over one interval into the diagnostics event's request map.
 */
final class RequestSnapshotConverter {

    private RequestSnapshotConverter() {
    }

    /**
     * Keys become their String.valueOf text, a BusinessTransactionStats value becomes its count,
     * and any other value becomes its String.valueOf, so a null key or value turns into "null".
     * The LinkedHashMap keeps the input's iteration order.
     */
    static Map<String, String> toMap(Map<?, ?> requests) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<?, ?> entry : requests.entrySet()) {
            Object value = entry.getValue();
            result.put(String.valueOf(entry.getKey()), value instanceof BusinessTransactionStats
                    ? String.valueOf(((BusinessTransactionStats) value).getCount()) : String.valueOf(value));
        }
        return result;
    }
}
