/*
 * Bundles, for one entry point type, an on/off flag, a discovery configuration and a set of custom
 * match point definitions. The set stays null until the constructor supplies one or
 * addCustomMatchPointDefinition creates it. The list getter hides that null by returning an empty
 * list.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * How the transactions of one entry point type are found: by discovery, and by custom match points.
 */
public class TransactionMatchPointConfig {

    private boolean enabled;
    private MatchPointDiscoveryConfig discoveryConfig;
    /**
     * Neither constructor sets this field, so it stays null until setEntryPointType is called.
     */
    private TransactionEntryPointType entryPointType;
    /**
     * Whatever Set the constructor receives is stored directly, so its own ordering and equality
     * rules apply. Only a lazily created set is a LinkedHashSet.
     */
    private Set<CustomMatchPointDefinition> customDefinitions;

    public TransactionMatchPointConfig() {
    }

    public TransactionMatchPointConfig(boolean enabled, MatchPointDiscoveryConfig discoveryConfig,
                                       Set<CustomMatchPointDefinition> customDefinitions) {
        this.enabled = enabled;
        this.discoveryConfig = discoveryConfig;
        this.customDefinitions = customDefinitions;
    }

    public Set<CustomMatchPointDefinition> getCustomDefinitions() {
        // Returns the live set, or null, so a change made through it changes this config.
        return customDefinitions;
    }

    public void addCustomMatchPointDefinition(CustomMatchPointDefinition definition) {
        if (customDefinitions == null) {
            // Created on the first add, so a config built with the no-arg constructor still works.
            // LinkedHashSet keeps insertion order and ignores a definition equal to one it already
            // holds.
            customDefinitions = new LinkedHashSet<CustomMatchPointDefinition>();
        }
        customDefinitions.add(definition);
    }

    public ArrayList<CustomMatchPointDefinition> getCustomMatchPointDefinitionsAsArrayList() {
        // Always returns a new list copied in the set's iteration order, so a caller can change it
        // without touching this config.
        return customDefinitions == null ? new ArrayList<CustomMatchPointDefinition>()
                : new ArrayList<CustomMatchPointDefinition>(customDefinitions);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }
}
