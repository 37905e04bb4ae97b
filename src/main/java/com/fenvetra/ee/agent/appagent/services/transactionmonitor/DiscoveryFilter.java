/*
 * A stateless helper in which resolveBackendName reuses isTrackedByName to pick between the exit
 * point's own name and the type's enum name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Decides whether the exit calls of a type are told apart by their exit point's name (custom and named exit points,
 * whose handlers are registered by name) or by their type alone, and the backend name that follows.
 */
public class DiscoveryFilter {

    /** Exit calls of these types are discovered, measured and named by their exit point's name. */
    public boolean isTrackedByName(TransactionExitPointType type, String name) {
        // Only CUSTOM and CUSTOM_ASYNC pass, and only with a non-empty name. For example, (CUSTOM,
        // "billing") is true and (CUSTOM, null) is false.
        return name != null && name.length() > 0
                && (type == TransactionExitPointType.CUSTOM || type == TransactionExitPointType.CUSTOM_ASYNC);
    }

    /** The name an exit call's backend is reported under. */
    public String resolveBackendName(TransactionExitPointType type, String name) {
        if (isTrackedByName(type, name)) {
            return name;
        }
        // A null type falls back to the name itself, which may also be null.
        return type != null ? type.name() : name;
    }
}
