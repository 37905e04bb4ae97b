/*
 * Both kinds of dependency are sets of service-id strings; getConfig holds the class name and the
 * jar locations for loading the service.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Set;

/**
 * What the kernel knows of a service before it starts it: its configuration, the services it needs (hard
 * dependencies) and those it waits for when they are enabled (soft dependencies), and the jar it comes in.
 */
public interface ServiceDescriptor {

    ConfigData getConfig();

    Set<String> getDependencies();

    Set<String> getSoftDependencies();

    String getJarPath();
}
