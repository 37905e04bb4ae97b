package com.appdynamics.apm.appagent.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/**
 * Application code's way into the running agent.
 */
public final class AgentDelegate {

    private AgentDelegate() {
    }

    public static ITransactionDemarcator getTransactionDemarcator() {
        return TransactionMonitorService3.getDemarcator();
    }
}
