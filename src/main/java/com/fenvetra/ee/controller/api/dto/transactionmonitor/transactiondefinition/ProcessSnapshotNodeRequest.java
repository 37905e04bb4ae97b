/*
 * Carries an id and a timestamp, both read-only and defaulting to 0.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class ProcessSnapshotNodeRequest {

    private long id;
    private long timestamp;

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
