/*
 * Pairs a node with a name and builds the full path on each call, so segments added to the node
 * later still show up in the path.
 */
package com.fenvetra.proto;

/**
 * One metric: its name under a node of the metric tree.
 */
public class MetricDefinition {

    private final MetricNode node;
    private final String name;

    public MetricDefinition(MetricNode node, String name) {
        this.node = node;
        this.name = name;
    }

    public MetricNode getNode() {
        return node;
    }

    public String getName() {
        return name;
    }

    /** @return the metric's full name: the node's path, then the metric's name. */
    public String getPath() {
        // A node "bt" with segment "orders" and the name "calls" gives "bt|orders|calls".
        return node.getPath() + MetricNode.SEPARATOR + name;
    }

    public String toString() {
        return getPath();
    }
}
