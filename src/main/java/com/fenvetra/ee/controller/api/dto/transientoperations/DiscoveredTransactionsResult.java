/*
 * Carries the transactions a discovery session found back to the controller as one result.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * The answer of a business-transaction discovery session: the transactions the node discovered since its last
 * answer, each as "entry point type:name".
 */
public class DiscoveredTransactionsResult implements ITransientOperationResult {

    /**
     * Each element travels as its own entry named transactions; a null or empty array sends none.
     */
    private String[] transactions;

    public String[] getTransactions() {
        return transactions;
    }

    public void setTransactions(String[] transactions) {
        this.transactions = transactions;
    }
}
