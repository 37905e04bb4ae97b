/*
 * Adds one callback to the service contract, which receives the dynamic service manager.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service loaded at run time by the dynamic service manager, which hands itself to the service.
 */
public interface AgentService2 extends AgentService {

    void setServiceManager(IDynamicServiceManager serviceManager);
}
