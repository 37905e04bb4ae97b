package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What the demarcator keeps a transaction under in its {@link TransactionMap}: the hand-off snippet
 * ({@link ExitCallContext2}) that started it, or a handle made for a transaction begun by name.
 */
public interface TransactionKey {
}
