/*
 * Callback interface through which the names of registered business transactions are passed along
 * as one list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.List;

/** Told of the business transactions (by name) the controller registered for the agent's candidates. */
public interface TransactionReporter {
    void report(List<String> names);
}
