/*
 * Hands a loaded debugger the agent kernel through init, its only method.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;

/**
 * A debugger that the agent loads by class name when one is configured: it is given the kernel to attach to.
 */
public interface AgentDebugger {

    void init(IAgentKernel kernel);
}
