/*
 * Debug-only trace helper that appends the monitor's thread context and current transaction to the
 * given message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.apache.log4j.Logger;

/** A debug line on the calling thread's transaction state, around an interceptor's begin and end. */
public final class TransactionStateLogger {

    private TransactionStateLogger() {
    }

    public static void log(Logger logger, String message, TransactionMonitor monitor) {
        // The guard keeps the string building, and the monitor's two getter calls, off the path
        // when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(message + " thread context " + monitor.getThreadContext() + ", transaction " + monitor.getCurrentTransaction());
        }
    }
}
