/*
 * Per-transaction configuration read from a reply; simple fields come from entry values, the
 * others from child entries named after each field.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;

public class BTConfiguration {

    /**
     * Each id travels as its own entry, for example {3, 7} as two entries with values 3 and 7, and
     * is unboxed into the long array on reading; an empty array sends nothing and reads back as
     * null.
     */
    private long[] asyncTransactionConfigIds;
    private long[] dataGathererIds;
    private BTRequestThresholds requestThresholds;
    private SLA sla;
    private SnapshotCollectionPolicy policy;
    /**
     * Only the text true, in any case, reads as true; a missing value leaves false.
     */
    private boolean enabledForEUM;

    public long[] getAsyncTransactionConfigIds() {
        return asyncTransactionConfigIds;
    }

    public long[] getDataGathererIds() {
        return dataGathererIds;
    }

    public SnapshotCollectionPolicy getPolicy() {
        return policy;
    }

    public BTRequestThresholds getRequestThresholds() {
        return requestThresholds;
    }

    public SLA getSla() {
        return sla;
    }

    public boolean isEnabledForEUM() {
        return enabledForEUM;
    }

    public void setAsyncTransactionConfigIds(long[] asyncTransactionConfigIds) {
        this.asyncTransactionConfigIds = asyncTransactionConfigIds;
    }

    public void setDataGathererIds(long[] dataGathererIds) {
        this.dataGathererIds = dataGathererIds;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }
}
