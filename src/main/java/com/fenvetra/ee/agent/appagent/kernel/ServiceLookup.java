/*
 * Scans the given service map for the first service that is an instance of the requested type,
 * returning null when none is.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

import java.util.Map;

/**
 * Finds a running service by the class or interface it implements.
 */
public class ServiceLookup {

    private final Map<String, AgentService> services;

    public ServiceLookup(Map<String, AgentService> services) {
        this.services = services;
    }

    public AgentService find(Class<?> serviceType) {
        for (AgentService service : services.values()) {
            // When several services match, the map's iteration order decides which one is
            // returned.
            if (serviceType.isInstance(service)) {
                return service;
            }
        }
        return null;
    }
}
