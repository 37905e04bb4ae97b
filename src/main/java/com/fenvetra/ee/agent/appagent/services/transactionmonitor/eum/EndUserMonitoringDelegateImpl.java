/*
 * Gives application code the EUM script and the current thread's formatted EUM metadata through
 * the agent API.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/**
 * What the agent's API gives application code for end-user monitoring (LifeCycleManager.getEndUserMonitoring()):
 * the script to put in a page by hand, and the metadata of the request the thread serves.
 */
public class EndUserMonitoringDelegateImpl implements IEndUserMonitoringDelegate {

    public String getInjectedScript() {
        return EumConfigManager.getInstance().getInjectedScript();
    }

    public String getMetadata() {
        // Reads the thread context at call time, so it must be called on the thread that serves
        // the request.
        return TransactionMonitorService3.getTransactionMonitor().getThreadContext().getEumBuilder().buildValue();
    }
}
