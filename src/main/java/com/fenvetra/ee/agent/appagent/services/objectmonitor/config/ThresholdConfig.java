/*
 * Keeps two static maps: configurations by id, and "class#member" keys pointing to ids. register
 * and registerStaticField fill both; updateConfigIds prunes the entries of one type and then any
 * key left pointing to a removed id. The lookups read the maps without locks.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the controller's custom cache configurations the object monitor applies: by id, by the
 * class and method that create or return the cache, by the class and static field that hold it, and the
 * instance-count threshold of a counted class (the id of the configuration naming it).
 */
public final class ThresholdConfig {

    private static final Map<Long, ConfigEntry> entries = new ConcurrentHashMap<Long, ConfigEntry>();
    /**
     * Values are ids into entries; a key whose id has gone is dropped by updateConfigIds.
     */
    private static final Map<String, Long> idsByMember = new ConcurrentHashMap<String, Long>();

    private ThresholdConfig() {
    }

    public static void register(ConfigEntry entry) {
        // An existing id is replaced. The configuration must be non-null, or the next line throws
        // NullPointerException; without a cache object, method or class name the entry can only be
        // found by id.
        entries.put(entry.getId(), entry);
        POJOObjectConfiguration object = entry.getCacheConfiguration().getCacheObject();
        POJOMethodDefinition method = object != null ? object.getPojoMethod() : null;
        if (method != null && method.getClassName() != null) {
            idsByMember.put(key(method.getClassName(), method.getMethodName()), entry.getId());
        }
    }

    public static void registerStaticField(ConfigEntry entry, String className, String fieldName) {
        // Unlike register, the key comes from the arguments rather than from the configuration.
        entries.put(entry.getId(), entry);
        idsByMember.put(key(className, fieldName), entry.getId());
    }

    /** Drops the configurations of this type whose ids are not in ids (the controller no longer sends them). */
    public static void updateConfigIds(Set<Long> ids, ConfigurationInfo.Type type) {
        for (Iterator<ConfigEntry> it = entries.values().iterator(); it.hasNext(); ) {
            ConfigEntry entry = it.next();
            if (entry.getType() == type && !ids.contains(entry.getId())) {
                it.remove();
            }
        }
        // Runs after the removal so that member keys pointing to dropped ids go too: with ids {2},
        // entry 1 and its "class#method" key are both removed.
        idsByMember.values().retainAll(entries.keySet());
    }

    public static ConfigEntry getEntry(long id) {
        return entries.get(id);
    }

    /** The id of the configuration whose cache this class's method (or static field) creates or holds. */
    public static Long findConfigId(String className, String memberName) {
        return idsByMember.get(key(className, memberName));
    }

    /** The id of a configuration whose cache object is of this class, as the threshold of its instance count. */
    public static Long getThreshold(String className) {
        // Returns the first match in the map's iteration order, which ConcurrentHashMap leaves
        // unspecified; the result is null when no configuration names this class, and a null
        // className throws.
        for (ConfigEntry entry : entries.values()) {
            POJOObjectConfiguration object = entry.getCacheConfiguration().getCacheObject();
            POJOMethodDefinition method = object != null ? object.getPojoMethod() : null;
            if (method != null && className.equals(method.getClassName())) {
                return entry.getId();
            }
        }
        return null;
    }

    public static CustomCacheConfiguration[] getCustomCacheConfigurations() {
        // Builds a fresh array on each call, in no fixed order; the array is empty when nothing is
        // registered.
        List<CustomCacheConfiguration> all = new ArrayList<CustomCacheConfiguration>(entries.size());
        for (ConfigEntry entry : entries.values()) {
            all.add(entry.getCacheConfiguration());
        }
        return all.toArray(new CustomCacheConfiguration[all.size()]);
    }

    private static String key(String className, String memberName) {
        return className + '#' + memberName;
    }
}
