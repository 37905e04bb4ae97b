/*
 * Service ids link the parts: getServices gives those to start, getDescriptor maps an id to its
 * config and dependencies, and the known and disabled sets stand apart.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceDescriptor;

import java.util.Collection;
import java.util.Set;

/**
 * The services the agent's XML file lists: the enabled ones to start, the disabled ones, and a descriptor for each.
 */
public interface ServiceBootstrapInfo {

    Collection<String> getServices();

    ServiceDescriptor getDescriptor(String serviceId);

    Set<String> getDisabledServices();

    Set<String> getKnownServices();
}
