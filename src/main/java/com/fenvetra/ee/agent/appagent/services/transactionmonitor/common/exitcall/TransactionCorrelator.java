/*
 * Counts correlation events for logging. track adds one to a counter per exit point type each time
 * a transaction is continued here, and logs the running count at debug level. notifyCrossAppCall
 * counts calls from other applications, logging one info line on the first call and debug lines
 * after that. All counters are atomic and held in a concurrent map, so several threads can report
 * at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicLong;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The monitor's view of correlation with other applications: it is told of each call that came from another
 * application of the same account (the call is recorded as a cross-application bread crumb, not continued).
 */
public class TransactionCorrelator {

    private static final Logger log = Logger.getLogger(TransactionCorrelator.class);

    /** Whether the controller account is a self-service one, which the correlation header then names. */
    public enum SelfServiceStatus {
        UNDETERMINED, ENABLED, DISABLED
    }

    private final AtomicLong crossAppCalls = new AtomicLong();
    /**
     * One counter per exit point type, created on the first track of that type.
     */
    private final Map<TransactionExitPointType, AtomicLong> continued =
            new ConcurrentHashMap<TransactionExitPointType, AtomicLong>();

    /** A transaction was continued here by correlation over the exit path; the last hop is the exit point named. */
    public void track(String exitPointName, List<ExitPointDescriptor> path, TransactionExitPointType type) {
        track(exitPointName, path, type, null);
    }

    /** As {@link #track(String, List, TransactionExitPointType)}, with the id the upstream tier gave the hop. */
    public void track(String exitPointName, List<ExitPointDescriptor> path, TransactionExitPointType type, String externalId) {
        AtomicLong count = continued.get(type);
        if (count == null) {
            // putIfAbsent followed by a second get means two threads racing on a new type both end
            // up with the one counter that won, so neither count is lost.
            continued.putIfAbsent(type, new AtomicLong());
            count = continued.get(type);
        }
        long n = count.incrementAndGet();
        if (log.isDebugEnabled()) {
            // path is read only inside this branch, so its size is touched only when debug logging
            // is on.
            log.debug("continued " + type + " call of " + exitPointName + (externalId != null ? " (" + externalId + ")" : "")
                    + " over " + path.size() + " hops; " + n + " so far");
        }
    }

    public void notifyCrossAppCall() {
        long count = crossAppCalls.incrementAndGet();
        // Only the call that moves the counter from 0 to 1 logs at info; for example, the third
        // call logs "cross-application calls received: 3" at debug level.
        if (count == 1) {
            log.info("calls from other applications are recorded as cross-application calls");
        } else if (log.isDebugEnabled()) {
            log.debug("cross-application calls received: " + count);
        }
    }
}
