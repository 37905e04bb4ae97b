package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** A source of named values that is added to a transaction's snapshot context (host, web service, request...). */
public interface ContextProvider {
}
