/*
 * Derives whether a business transaction collects all data from its data gatherer ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Rules on a business transaction's configuration.
 */
public final class BusinessTransactionUtils {

    private BusinessTransactionUtils() {
    }

    /** The controller gave the transaction data gatherers: each of its requests collects all its data. */
    public static boolean isCollectAll(BusinessTransaction2 transaction) {
        long[] gatherers = transaction.getDataGathererIds();
        // A null or empty id array gives false; one or more ids, whatever their values, give true.
        return gatherers != null && gatherers.length > 0;
    }
}
