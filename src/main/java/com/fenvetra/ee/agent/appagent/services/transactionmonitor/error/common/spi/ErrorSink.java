package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * An error handed to the agent from outside (through the agent's bridge): an error record of its own, taken as
 * it is by ErrorRecorder.createErrorInfo.
 */
public interface ErrorSink {
}
