/*
 * A named strategy: given a request, it picks the Service that handles the thread's transaction
 * data.
 */
package com.fenvetra.ee.agent.appagent.services;

/**
 * Provides the service that processes a thread's transaction data, for a request.
 */
public interface ServiceProvider {

    Service provide(ServiceRequest request);

    String getName();
}
