/*
 * Keeps predefined framework definitions by name in insertion order, with every access
 * synchronized on the registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The frameworks whose POJO entry points the agent predefines, by name. The first commit names none (their
 * definitions are not part of it), so loading leaves the registry empty and only configured match points apply.
 */
public class PojoRegistry {

    private final Map<String, PojoDefinition> definitions = new LinkedHashMap<String, PojoDefinition>();

    /** (Re)loads the predefined definitions: forgets those loaded before. */
    public synchronized void load() {
        // Clearing leaves the map empty, so findByName then returns null for every name.
        definitions.clear();
    }

    public synchronized Collection<PojoDefinition> getAll() {
        // A read-only view backed by the map, so it reflects later loads. Iterating it does not
        // hold the registry's lock.
        return Collections.unmodifiableCollection(definitions.values());
    }

    public synchronized PojoDefinition findByName(String name) {
        return definitions.get(name);
    }
}
