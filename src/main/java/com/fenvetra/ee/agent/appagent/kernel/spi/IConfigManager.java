/*
 * Services read their ConfigData by service id and node properties by key. They register listeners
 * at four granularities: a configuration data group, named properties of a service, a service's
 * whole XML element, and a file path. The property listeners can name one property, an array or a
 * collection of them, or come as one annotated object. The controller channel and the bootstrap
 * information on the service list are reached through the manager.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

import java.util.Collection;

/**
 * The agent's configuration: the agent XML file (service list, service properties and elements), the watched
 * configuration files, and the controller channel that registers the node and polls for configuration.
 */
public interface IConfigManager {

    IConfigurationChannel getIConfigChannel();

    ServiceBootstrapInfo getServiceBootstapInfo();

    /**
     * Takes the lifecycle registry that the manager works with from then on.
     */
    void initialize(LifecycleRegistry lifecycleRegistry);

    ConfigData getServiceConfig(String serviceId);

    String getNodeProperty(String key);

    void registerConfigDataChangeListener(String group, ConfigListener listener);

    void registerConfigPropertyChangeListener(String serviceName, String propertyName, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(String serviceName, Collection<String> propertyNames,
                                              ServicePropertyListener listener);

    /**
     * The listener object itself declares, through annotations, which services and properties it
     * follows, so it needs no service or property names.
     */
    void registerConfigPropertyChangeListener(Object annotatedListener);

    void registerAgentXMLConfigChangeListener(String serviceName, ConfigChangeListener listener);

    void registerConfigFileChange(String path, ConfigChangeListener2 listener);

    void shutdown();
}
