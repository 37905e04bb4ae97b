/*
 * Marks what an entry interceptor detected at one entry point; isBound tells whether it has been
 * tied to a transaction yet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What an entry interceptor detected about one entry point on a thread (an HTTP request, a JMS message, a Struts
 * action...), kept on the thread's context by its kind. Once bound it belongs to a transaction.
 */
public interface TransactionContext2 {

    boolean isBound();
}
