/*
 * A single method with no result: implementers add their data by changing the segment they are
 * given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/**
 * Adds what a snapshot's source knows of the request to the snapshot's request segment, when the segment is sent.
 */
public interface CallGrapher {
    void apply(RequestSegmentData segment);
}
