/*
 * Static checks, not instantiable, that gate both kinds of marker resolution on the same
 * per-transaction flag.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionSettings;

/**
 * Which frames of a transaction's call graph are resolved by their language markers (CallResolver: by type,
 * JRuby frames; by name, ColdFusion frames): for the transactions whose settings turn markers on.
 */
final class CallResolutionSettings {

    private CallResolutionSettings() {
    }

    static boolean isTypeCheckEnabled(TransactionSettings settings) {
        // A null settings object turns resolution off; otherwise the marker flag alone decides,
        // and isNameCheckEnabled gives the same answer.
        return settings != null && settings.isMarkerEnabled();
    }

    static boolean isNameCheckEnabled(TransactionSettings settings) {
        return settings != null && settings.isMarkerEnabled();
    }
}
