/*
 * Carries the description of one tracked object; every field except the id is fixed at
 * construction.
 */
package com.fenvetra.ee.util.memory;

import java.util.Map;

/** What is known of one monitored object: its id, name, properties and a summary of its content. */
public class MemoryDetails {
    /**
     * Not final: it stays 0 until setId assigns it after construction.
     */
    private long id;
    private final String name;
    private final Map<String, String> properties;
    private final String summary;

    public MemoryDetails(String name, Map<String, String> properties, String summary) {
        this.name = name;
        this.properties = properties;
        this.summary = summary;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Example: name "Cache", id 7 and summary "120 entries" give "Cache#7: 120 entries".
     */
    public String toString() {
        return name + "#" + id + ": " + summary;
    }
}
