package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

/** Marks the parts of the MongoDB monitor: its settings, its bindings and the command-listener interceptors. */
public interface MongoMonitorComponent {
}
