package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicLong;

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

    public void notifyCrossAppCall() {
        long count = crossAppCalls.incrementAndGet();
        if (count == 1) {
            log.info("calls from other applications are recorded as cross-application calls");
        } else if (log.isDebugEnabled()) {
            log.debug("cross-application calls received: " + count);
        }
    }
}
