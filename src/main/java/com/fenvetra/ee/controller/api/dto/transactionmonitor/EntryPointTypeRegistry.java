/*
 * Gives the count of TransactionEntryPointType constants, for sizing arrays indexed by their
 * ordinals.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The entry point types an agent keeps per-type tables for.
 */
public final class EntryPointTypeRegistry {

    private EntryPointTypeRegistry() {
    }

    /** @return the number of entry point types, the size of a table indexed by their ordinals */
    public static int size() {
        // values() builds a new array on every call.
        return TransactionEntryPointType.values().length;
    }
}
