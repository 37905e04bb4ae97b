/*
 * Builds a metric path as a mutable list of segments after a root name. append, addPath and
 * addProperty change this node and return it, so calls can be chained. copy gives an independent
 * node to branch from. getPath joins the root and the segments with "|" each time it is called.
 */
package com.fenvetra.proto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The path of a group of metrics in the controller's metric tree: a root name, then segments. A property (a
 * name and a value, such as the kind of memory) adds its value as a segment, so each value makes its own branch.
 */
public class MetricNode {

    public static final String SEPARATOR = "|";

    private final String name;
    private final List<String> segments = new ArrayList<String>();
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public MetricNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The copy gets its own list and map, so adding to the copy leaves this node unchanged.
     */
    public MetricNode copy() {
        MetricNode copy = new MetricNode(name);
        copy.segments.addAll(segments);
        copy.properties.putAll(properties);
        return copy;
    }

    /** Adds a segment to the path. */
    public MetricNode append(String segment) {
        segments.add(segment);
        return this;
    }

    /** Adds the segments of a path written with the separator. */
    public MetricNode addPath(String path) {
        // The separator is escaped because split takes a regular expression, where a bare | means
        // alternation. Empty pieces are dropped, so "|heap||used|" adds only "heap" and "used".
        for (String segment : path.split("\\" + SEPARATOR)) {
            if (segment.length() > 0) {
                segments.add(segment);
            }
        }
        return this;
    }

    public MetricNode addProperty(String key, String value) {
        properties.put(key, value);
        // The value becomes a segment even when the key is already set, so setting one key twice
        // adds two segments while the map keeps only the later value.
        segments.add(value);
        return this;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getPath() {
        StringBuilder path = new StringBuilder(name);
        for (String segment : segments) {
            path.append(SEPARATOR).append(segment);
        }
        return path.toString();
    }

    public String toString() {
        return getPath();
    }
}
