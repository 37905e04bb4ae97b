/*
 * Records services in two ordered sets, enabled and disabled, and keeps a ServiceInfoImpl
 * descriptor for each id in a map. Adding an id to one set removes it from the other and replaces
 * its descriptor, so an id is in at most one set and the latest call wins.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceBootstrapInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The services the agent's XML file lists, in the order it lists them: the enabled ones (which the kernel
 * starts), the disabled ones, and a descriptor of each.
 */
public class ServiceConfigRegistry implements ServiceBootstrapInfo {

    private final Set<String> enabled = new LinkedHashSet<String>();
    private final Set<String> disabled = new LinkedHashSet<String>();
    private final Map<String, ServiceInfoImpl> descriptors = new HashMap<String, ServiceInfoImpl>();

    public void addEnabledService(String serviceId, String className, Set<String> dependencies,
                                  Set<String> softDependencies, Map<String, String> properties, String displayName,
                                  String type, ConfigChangeEvent serviceConfig) {
        add(serviceId, className, dependencies, softDependencies, properties, serviceConfig);
        // Re-adding an id that is already enabled keeps its first position, while one moved from
        // disabled goes to the end; for example, enabling A, enabling B, then disabling A gives
        // enabled [B] and disabled [A].
        disabled.remove(serviceId);
        enabled.add(serviceId);
    }

    public void addDisabledService(String serviceId, String className, Set<String> dependencies,
                                   Set<String> softDependencies, Map<String, String> properties, String displayName,
                                   String type, ConfigChangeEvent serviceConfig) {
        add(serviceId, className, dependencies, softDependencies, properties, serviceConfig);
        enabled.remove(serviceId);
        disabled.add(serviceId);
    }

    private void add(String serviceId, String className, Set<String> dependencies, Set<String> softDependencies,
                     Map<String, String> properties, ConfigChangeEvent serviceConfig) {
        // The descriptor gets no library paths and no jar path; those stay null.
        descriptors.put(serviceId, new ServiceInfoImpl(serviceId, className, null, null, properties, dependencies,
                softDependencies, serviceConfig, null));
    }

    public ConfigData getServiceConfig(String serviceId) {
        return descriptors.get(serviceId);
    }

    public Collection<String> getServices() {
        // Returns the live set, not a copy, so services added later show up in it.
        return enabled;
    }

    public ServiceDescriptor getDescriptor(String serviceId) {
        return descriptors.get(serviceId);
    }

    public Set<String> getDisabledServices() {
        return disabled;
    }

    public Set<String> getKnownServices() {
        // A new set holding the enabled ids first, then the disabled ones; for the example above
        // it is [B, A].
        Set<String> known = new LinkedHashSet<String>(enabled);
        known.addAll(disabled);
        return known;
    }
}
