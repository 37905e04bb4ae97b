package com.fenvetra.ee.agent.appagent.services;

/**
 * A request for the service that processes a thread's transaction data.
 */
public interface ServiceRequest {
}
