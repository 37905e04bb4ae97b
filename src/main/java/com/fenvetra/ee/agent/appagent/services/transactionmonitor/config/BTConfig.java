/*
 * Pairs a business transaction's id with the list of data gatherers that apply to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.List;

/** The data-gathering configuration of one business transaction. */
public class BTConfig {

    private final long businessTransactionId;
    private final List<ADataGathererConfig> dataGatherers;

    /**
     * Package-private, so instances are made inside this package, as DataGathererHolder does; the
     * list is stored as given, not copied.
     */
    BTConfig(long businessTransactionId, List<ADataGathererConfig> dataGatherers) {
        this.businessTransactionId = businessTransactionId;
        this.dataGatherers = dataGatherers;
    }

    public List<ADataGathererConfig> getDataGatherers() {
        return dataGatherers;
    }

    @Override
    public String toString() {
        // A transaction 42 with an empty list prints as 42=[].
        return businessTransactionId + "=" + dataGatherers;
    }
}
