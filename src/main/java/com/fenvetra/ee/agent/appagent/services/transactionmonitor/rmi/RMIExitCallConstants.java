/*
 * Lists host, port, URL and target as the keys that identify an RMI backend.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * The properties that identify an RMI backend.
 */
public enum RMIExitCallConstants {
    HOST, PORT, URL, TARGET
}
