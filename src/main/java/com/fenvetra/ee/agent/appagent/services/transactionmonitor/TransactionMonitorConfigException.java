package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** A handler's part of the transaction-monitor configuration file is not valid (the service fails to configure). */
public class TransactionMonitorConfigException extends RuntimeException {
}
