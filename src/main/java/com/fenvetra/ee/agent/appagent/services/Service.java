/*
 * The two flags gate the two record methods separately, so a service can register records without
 * processing them or the reverse. ServiceLocator's default answers false to both flags and is
 * persistent.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;

/**
 * The service a thread's finished exit calls are handed to (a gateway that sends them on): whether it takes them
 * now, and whether it stays with the thread after its transaction ends.
 */
public interface Service {

    /** @return whether exit-call records are processed. */
    boolean isActive();

    /** @return whether exit-call records are registered. */
    boolean isEnabled();

    /** @return whether the thread keeps this service after its transaction; otherwise it gets the default again. */
    boolean isPersistent();

    void process(TransactionRecord record);

    void register(TransactionRecord record);
}
