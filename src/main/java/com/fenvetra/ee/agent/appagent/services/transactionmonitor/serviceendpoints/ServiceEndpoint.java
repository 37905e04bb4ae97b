/*
 * A value object for a detected endpoint. Its name, type and custom flag are fixed when it is
 * built, while its id is filled in later, and having an id is what marks the endpoint active.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * A service endpoint an entry was detected to serve: its name, its type, whether a custom match point defined it,
 * and, once {@link ServiceEndpointStore#store} registered it, its id.
 */
public class ServiceEndpoint {

    private final String name;
    private final ServiceEndpointType type;
    private final boolean custom;
    /**
     * volatile, so an id set on one thread is seen by other threads that call getId or isActive.
     */
    private volatile Long id;

    public ServiceEndpoint(String name, ServiceEndpointType type) {
        // Endpoints built this way are not custom.
        this(name, type, false);
    }

    public ServiceEndpoint(String name, ServiceEndpointType type, boolean custom) {
        this.name = name;
        this.type = type;
        this.custom = custom;
    }

    public String getName() {
        return name;
    }

    public ServiceEndpointType getType() {
        return type;
    }

    public String getTypeName() {
        return type == null ? null : type.name();
    }

    /** The endpoint's name qualified by its type: one endpoint per key. */
    public String getKey() {
        // A null type gives the prefix "null", as in "null:orders"; with SERVLET the key is
        // "SERVLET:orders".
        return getTypeName() + ":" + name;
    }

    public boolean isCustom() {
        return custom;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Registered: its metrics are being collected. */
    public boolean isActive() {
        return id != null;
    }

    /** An endpoint of no known type has no metrics to report under. */
    public boolean isMetricsDisabled() {
        return type == null;
    }

    @Override
    public String toString() {
        // Appends "#" and the id only once one is assigned, as in "POJO:checkout#42".
        return getKey() + (id == null ? "" : "#" + id);
    }
}
