package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What the demarcator keeps a transaction under in its {@link TransactionMap}: the hand-off snippet
 * ({@link ExitCallContext2}) that started it, or a handle made for a transaction begun by name. Keys that carry a
 * name stand for the transaction of that name, whichever kind they are.
 */
public interface TransactionKey {

    /** The name the transaction was begun under, or null for a key that stands only for itself. */
    String getName();
}
