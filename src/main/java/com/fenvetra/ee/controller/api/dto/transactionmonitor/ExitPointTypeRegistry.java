/*
 * Gives the count of TransactionExitPointType constants, for sizing arrays indexed by their
 * ordinals.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The exit point types an agent keeps per-type tables for.
 */
public final class ExitPointTypeRegistry {

    private ExitPointTypeRegistry() {
    }

    /** @return the number of exit point types, the size of a table indexed by their ordinals */
    public static int getTypeCount() {
        // values() builds a new array on every call.
        return TransactionExitPointType.values().length;
    }
}
