/*
 * Static helper for one discovered transaction name. It first writes an info line to the given
 * logger, then marks the name discovered on the transaction monitor's discovery tracker.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

/**
 * Reports a business-transaction name found by the controller's live discovery session (the transient discovery
 * configuration) for an entry point, to the entry point's log and to the open discovery session's answer.
 */
public final class TransactionReporter2 {

    /**
     * Private constructor, because only the static method is meant to be called.
     */
    private TransactionReporter2() {
    }

    public static void report(String name, Logger logger, TransactionEntryPointType entryPointType, boolean http, Object detail) {
        // A Boolean detail adds nothing to the message. Any other value, null included, is
        // appended as " for <detail>".
        logger.info("discovered " + entryPointType + (http ? " (http)" : "") + " transaction '" + name + "'"
                + (detail instanceof Boolean ? "" : " for " + detail));
        // The http flag only changes the log text. The tracker is always told false here.
        TransactionMonitorService3.getTransactionMonitor().getDiscoveryTracker().markDiscovered(name, entryPointType, false);
    }
}
