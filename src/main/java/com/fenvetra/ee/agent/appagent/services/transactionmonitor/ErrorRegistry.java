/*
 * Exposes only two life-cycle calls, reset and stop, to the transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Keeps the errors registered with the controller and their ids. */
public interface ErrorRegistry {

    void reset();

    void stop();
}
