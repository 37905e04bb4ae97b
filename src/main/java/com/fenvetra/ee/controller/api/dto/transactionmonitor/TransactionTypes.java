/*
 * Checks a type name against the entry point enum; the class has no instances.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Which transaction types an agent can monitor.
 */
public final class TransactionTypes {

    private TransactionTypes() {
    }

    /** @return whether the name is that of an entry point type */
    public static boolean isSupported(String type) {
        if (type == null) {
            return false;
        }
        // Compares against name() case-sensitively, so "SERVLET" passes and "servlet" fails;
        // scanning avoids the exception valueOf throws on unknown names.
        for (TransactionEntryPointType t : TransactionEntryPointType.values()) {
            if (t.name().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
