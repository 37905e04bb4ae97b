package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A part of the transaction monitor that collects diagnostic data (metric recorders, error queues and reporters);
 * each has its own life-cycle calls.
 */
public interface DiagnosticSink {
}
