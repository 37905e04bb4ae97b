package com.appdynamics.apm.appagent.api;

/**
 * The end-user monitoring part of the agent that application code reaches through the agent's API.
 */
public interface IEndUserMonitoringDelegate {
}
