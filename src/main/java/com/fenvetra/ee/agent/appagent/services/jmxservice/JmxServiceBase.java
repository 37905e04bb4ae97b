package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

/**
 * The JMX service as the kernel finds it among the running services (the lifecycle manager disables and enables it
 * with the agent; the dynamic service manager registers its MBean once it runs).
 */
public abstract class JmxServiceBase implements AgentService {
}
