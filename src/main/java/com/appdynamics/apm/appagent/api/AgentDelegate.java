/*
 * Static lookups into the running agent. The demarcator comes from the transaction monitor
 * service, and the metric reporter from the agent singleton via its kernel and life cycle manager.
 */
package com.appdynamics.apm.appagent.api;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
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

    /**
     * The reporter of the application's custom metrics and events, or null while no agent runs in this JVM.
     */
    public static IMetricAndEventReporter getMetricAndEventReporter() {
        JavaAgent agent = JavaAgent.getInstance();
        IAgentKernel kernel = agent != null ? agent.getKernel() : null;
        // Any missing link (no agent, no kernel, no life cycle manager) yields null instead of an
        // exception. getLifeCycleManager is called twice, once to check and once to use.
        return kernel != null && kernel.getLifeCycleManager() != null ? kernel.getLifeCycleManager().getMetricReporter() : null;
    }
}
