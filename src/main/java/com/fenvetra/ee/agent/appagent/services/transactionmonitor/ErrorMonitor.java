/*
 * A one-method callback through which a finished transaction passes a captured error to the error
 * service.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The error service as the transaction monitor sees it: an ending transaction hands over its errors. */
public interface ErrorMonitor {

    void onTransactionEnd(ErrorRecord error);
}
