/*
 * Holds a segment with its errors and a summary string until a collector lets it go, and counts
 * through tick how many drains it has waited.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A segment held back until its errors are registered (SegmentCollector): the segment, its errors, its summary,
 * and how many drains it has waited.
 */
class PendingSegment {

    final RequestSegmentData data;
    final Collection<ErrorRecord> errorRecords;
    final String exitCalls;
    int ticks;

    PendingSegment(RequestSegmentData data, Collection<ErrorRecord> errorRecords, String summary) {
        this.data = data;
        // A null collection becomes an empty list, so readers can iterate without a null check.
        this.errorRecords = errorRecords != null ? errorRecords : new ArrayList<ErrorRecord>();
        this.exitCalls = summary;
    }

    void tick() {
        ticks++;
    }
}
