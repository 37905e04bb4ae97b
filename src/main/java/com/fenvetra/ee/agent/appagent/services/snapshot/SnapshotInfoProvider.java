/*
 * Keeps two lock-free counters that sampling threads bump concurrently, and reports them with the
 * owning service's name through toString.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of call-stack sampling for diagnostics: samples taken and samples dropped (their queue was full);
 * in detail mode each is logged at debug level too.
 */
public class SnapshotInfoProvider {

    private final SnapshotService service;
    private final Logger logger;
    private final AtomicLong samplesTaken = new AtomicLong();
    private final AtomicLong samplesDropped = new AtomicLong();
    private volatile boolean detailMode;

    public SnapshotInfoProvider(SnapshotService service, Logger logger) {
        this.service = service;
        this.logger = logger;
    }

    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
    }

    public void incrementCallstackSamplesTaken() {
        long n = samplesTaken.incrementAndGet();
        // detailMode is tested first, so the logger is consulted and the message string built only
        // when detail mode is on and debug is enabled.
        if (detailMode && logger.isDebugEnabled()) {
            logger.debug("call-stack samples taken: " + n);
        }
    }

    public void incrementDroppedCallstackSamples() {
        long n = samplesDropped.incrementAndGet();
        if (detailMode && logger.isDebugEnabled()) {
            logger.debug("call-stack samples dropped: " + n);
        }
    }

    public String toString() {
        // The two counters are read one after the other, so under concurrent sampling the pair may
        // not come from one instant.
        return samplesTaken.get() + " call-stack samples taken, " + samplesDropped.get() + " dropped ("
                + service.getName() + ")";
    }
}
