package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** The demarcator's transaction engine ({@link TransactionTracker}) as the demarcator reports on it. */
public interface TransactionMonitorApi {

    /** Transactions running now. */
    int getActiveCount();

    /** Transactions finished since the engine was created. */
    int getCompletedCount();
}
