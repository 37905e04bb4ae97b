/*
 * Services find each other by class through getService, which returns the AgentService the kernel
 * holds for that type. Directories come as path strings, and the agent instance is typed as
 * Object, so callers cast it. EnvironmentInfo doubles as the scheduler; AgentDiagnosticsService
 * schedules its report task on it.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.lang.instrument.Instrumentation;

/**
 * What the kernel hands each service it starts: the kernel itself, the other running services, the agent's
 * scheduler, directories and shared event plumbing.
 */
public interface ServiceContext {

    IAgentKernel getKernel();

    AgentService getService(Class<?> serviceType);

    Instrumentation getInstrumentation();

    EnvironmentInfo getEnvironmentInfo();

    String getAgentId();

    String getAgentDir();

    String getRuntimeDirectory();

    String getConfigDirectory();

    String getBaseDirectory();

    String getNodeDirectoryName();

    /**
     * The agent's context (kernel.AgentContext).
     */
    Object getAgentInstance();

    /**
     * The agent's event and metric plumbing shared by the services.
     */
    CommonServices getCommonServices();

    /**
     * The node's metrics, as services create and report them.
     */
    AgentContext2 getAgentContext();
}
