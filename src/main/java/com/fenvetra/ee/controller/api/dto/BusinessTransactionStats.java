/*
 * Counts occurrences of a named business transaction of a given type. The count starts at 0 and
 * grows by one for each increment call.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class BusinessTransactionStats {

    private int count;
    private String name;
    private BusinessTransactionType type;

    public BusinessTransactionStats() {
    }

    public BusinessTransactionStats(String name, BusinessTransactionType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Adds one per call; after Integer.MAX_VALUE calls the int wraps around to a negative value.
     */
    public void increment() {
        count++;
    }

    public int getCount() {
        return count;
    }
}
