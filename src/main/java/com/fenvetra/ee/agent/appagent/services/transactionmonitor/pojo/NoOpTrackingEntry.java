/*
 * A stateless marker whose only behaviour is answering isBound with true. Every instance is
 * interchangeable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;

/**
 * The entry point the Turbo POJO interceptor gives for a call its data gatherer excludes: it counts as bound, so it is
 * never kept on the thread's context, and it names no transaction.
 */
final class NoOpTrackingEntry implements TransactionContext2 {

    public boolean isBound() {
        return true;
    }
}
