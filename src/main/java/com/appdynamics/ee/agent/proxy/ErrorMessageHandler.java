/*
 * Builds an ErrorCodeException from a language agent's Error message and records it, wrapped with
 * the agent's file name and line, through the transaction monitor's error service.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;
import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableCarrier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorCodeException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogEntry;

/**
 * Records an error that a language agent reported (a PHP error of some level, a Python agent error) as an error of
 * the node: its message with the level the kernel flavour names, at the file and line the agent gave.
 */
class ErrorMessageHandler {

    void handle(PHPAgentProtobufs.Error error) {
        // appendErrorSuffix may return null, and then the plain message from the agent is used.
        String message = ProxyAgentBase.appendErrorSuffix(error, error.getErrorMessage());
        if (message == null) {
            message = error.getErrorMessage();
        }
        // The kernel's formatMessage gets the Error as its only argument and yields the level
        // text. A null result becomes an empty string because ErrorCodeException takes the level
        // first.
        String level = ProxyAgentBase.getInstance().formatMessage(null, null, message, new Object[]{error}, 1);
        ErrorCodeException exception = new ErrorCodeException(level == null ? "" : level, null, message,
                error.getLineNumber());
        // This reaches the transaction monitor statically, so that monitor must already be set up
        // when an error arrives.
        TransactionMonitorService3.getTransactionMonitor().getErrorService()
                .record(new ThrowableCarrier(new ErrorLogEntry(exception, error.getFileName(), error.getLineNumber())));
    }
}
