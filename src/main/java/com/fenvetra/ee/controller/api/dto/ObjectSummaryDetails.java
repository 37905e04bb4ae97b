/*
 * Filled through setters only: a name, a summary text and name-value properties, with the array
 * kept exactly as passed, null included.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * A summary of the contents of a monitored object, reported as an event.
 */
public class ObjectSummaryDetails {

    private String name;
    private NameValuePair[] properties;
    private String summary;

    public void setName(String name) {
        this.name = name;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
