/*
 * Declares the lifecycle of a kernel service. configure, start and stop each have their own
 * checked exception, so a failing step can be told apart.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

/**
 * A service the kernel starts from the agent's service list: it gets its context, its configuration, then is
 * started; it is told when every listed service has started, and may be disabled and enabled while running.
 */
public interface AgentService {

    String getName();

    void setServiceContext(ServiceContext context);

    void configure(ConfigData config) throws AgentInitException;

    void start() throws StartException;

    void allServicesStarted();

    void stop() throws StopException;

    /**
     * hotDisable and hotEnable declare no checked exceptions.
     */
    void hotDisable();

    void hotEnable();
}
