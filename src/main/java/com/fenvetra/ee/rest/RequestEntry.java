/*
 * Node of the tree BaseRequest builds from objects and writes as XML, and rebuilds when it reads
 * replies.
 */
package com.fenvetra.ee.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a request body: a name, named values, and nested elements.
 */
public class RequestEntry {

    private final String name;
    private final Map<String, String> attributes;
    private final List<RequestEntry> children = new ArrayList<RequestEntry>();

    public RequestEntry(String name, Map<String, String> attributes) {
        this.name = name;
        // A given map is kept, not copied, so the caller's later changes show here; null gets an
        // empty ordered map.
        this.attributes = attributes == null ? new LinkedHashMap<String, String>() : attributes;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Live list; callers such as BaseRequest.readEntry add children to it directly.
     */
    public List<RequestEntry> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return name + attributes + (children.isEmpty() ? "" : children.toString());
    }
}
