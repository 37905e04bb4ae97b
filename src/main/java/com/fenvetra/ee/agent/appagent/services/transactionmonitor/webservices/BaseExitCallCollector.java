/*
 * A transaction record that also carries a mutable CallContext, set and read by other exit-call
 * code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;

/** The exit call record of a web-service call: it keeps what the call is made to until the exit call is named. */
public class BaseExitCallCollector extends TransactionRecord {

    /**
     * Starts null. The field is neither volatile nor guarded, so writes and reads need to happen
     * on one thread or under outside synchronization.
     */
    private CallContext callContext;

    public BaseExitCallCollector(AbstractExitCallMonitor monitor) {
        super(monitor);
    }

    public CallContext getCallContext() {
        return callContext;
    }

    public void setCallContext(CallContext callContext) {
        this.callContext = callContext;
    }
}
