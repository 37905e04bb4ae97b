package com.appdynamics.apm.appagent.api.debug;

/**
 * The channel through which an attached agent debugger talks to the kernel it runs in.
 */
public interface IAgentCommunicator {
}
