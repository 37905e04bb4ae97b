/*
 * Maps each property name to the one service that registered it, in a concurrent map, so lookups
 * and registrations can come from different threads.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which service each listened-to property belongs to, so that a node property from the controller reaches the
 * service that registered a listener for it. Agent-level keys handled by the config registry are taken out.
 */
public class PropertyStore {

    private final Map<String, String> serviceByProperty = new ConcurrentHashMap<String, String>();

    public void register(String serviceId, String propertyName) {
        // A property belongs to one service at a time; registering it again replaces the earlier
        // service.
        serviceByProperty.put(propertyName, serviceId);
    }

    public String getServiceId(String propertyName) {
        return serviceByProperty.get(propertyName);
    }

    /**
     * Removes the mapping entirely, so getServiceId returns null for it afterwards.
     */
    public void clearValue(String propertyName) {
        serviceByProperty.remove(propertyName);
    }
}
