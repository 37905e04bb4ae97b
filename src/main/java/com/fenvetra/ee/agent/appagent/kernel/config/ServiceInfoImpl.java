/*
 * Holds, in final fields, a service's id, class name, library and jar paths, properties, hard and
 * soft dependencies and configuration event, and serves both as the service's descriptor and as
 * its configuration data.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A service as the kernel knows it before starting it: its class, where its classes are, its properties and XML
 * element, and the services it depends on.
 */
public class ServiceInfoImpl implements ServiceDescriptor, ConfigData {

    private final String name;
    private final String className;
    private final String libPath;
    private final String sharedLibPath;
    private final Map<String, String> properties;
    private final Set<String> dependencies;
    private final Set<String> softDependencies;
    private final ConfigChangeEvent serviceConfig;
    private final String jarPath;

    public ServiceInfoImpl(String name, String className, String libPath, String sharedLibPath,
                           Map<String, String> properties, Set<String> dependencies, Set<String> softDependencies,
                           ConfigChangeEvent serviceConfig, String jarPath) {
        this.name = name;
        this.className = className;
        this.libPath = libPath;
        this.sharedLibPath = sharedLibPath;
        // A null properties map becomes a new empty HashMap, so callers can read and add to it
        // without a null check; a given map is kept as is.
        this.properties = properties != null ? properties : new HashMap<String, String>();
        // Null dependency sets become the shared immutable empty set, which, unlike the properties
        // fallback, rejects additions.
        this.dependencies = dependencies != null ? dependencies : Collections.<String>emptySet();
        this.softDependencies = softDependencies != null ? softDependencies : Collections.<String>emptySet();
        this.serviceConfig = serviceConfig;
        this.jarPath = jarPath;
    }

    public ConfigData getConfig() {
        // Returns this object, since it is also the ConfigData.
        return this;
    }

    public Set<String> getDependencies() {
        return dependencies;
    }

    public Set<String> getSoftDependencies() {
        return softDependencies;
    }

    public String getJarPath() {
        return jarPath;
    }

    public String getClassName() {
        return className;
    }

    /**
     * May be null; ServiceConfigRegistry passes null for both library paths and for the jar path.
     */
    public String getLibPath() {
        return libPath;
    }

    public String getSharedLibPath() {
        return sharedLibPath;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public ConfigChangeEvent getServiceConfig() {
        return serviceConfig;
    }

    public String toString() {
        // Example: name "a" and class "b.C" give "a(b.C)".
        return name + "(" + className + ")";
    }
}
