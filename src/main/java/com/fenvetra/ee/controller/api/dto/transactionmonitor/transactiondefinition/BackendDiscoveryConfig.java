/*
 * Describes how backends of one exit point type are discovered and named: conditions to match,
 * identity options, priority, and flags for discovery and correlation. Only the name, exit point
 * type, discovery flag, identity options and conditions can be set here; the rest keep their
 * defaults for instances built in this code.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class BackendDiscoveryConfig {

    private BackendDiscoveryCondition[] discoveryConditions;
    private String exitPointSubType;
    /**
     * A plain String rather than TransactionExitPointType, so comparisons with the enum must go
     * through name() and match case exactly.
     */
    private String exitPointType;
    private long id;
    private BackendIdentityOption[] identityOptions;
    private String name;
    private int priority;
    /**
     * correlationEnabled and supportsCorrelation are separate flags, and both default to false.
     */
    private boolean correlationEnabled;
    private boolean discoveryEnabled;
    private boolean supportsCorrelation;

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return discoveryConditions;
    }

    public String getExitPointSubType() {
        return exitPointSubType;
    }

    public String getExitPointType() {
        return exitPointType;
    }

    public long getId() {
        return id;
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return identityOptions;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public boolean isSupportsCorrelation() {
        return supportsCorrelation;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExitPointType(String exitPointType) {
        this.exitPointType = exitPointType;
    }

    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    public void setIdentityOptions(BackendIdentityOption[] identityOptions) {
        this.identityOptions = identityOptions;
    }

    public void setDiscoveryConditions(BackendDiscoveryCondition[] discoveryConditions) {
        this.discoveryConditions = discoveryConditions;
    }
}
