/*
 * Built once from a filter name, an ObjectName pattern and an exclusion string. The pattern
 * becomes a matcher function, and the exclusions are parsed into three maps, for attributes,
 * operations and servers. The getters return these maps themselves, so callers see the filter's
 * own state and any change they make to it.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * What the JMX service hides of the MBeans an ObjectName pattern matches. The exclusions are a comma-separated
 * list of {@code attribute:<name>}, {@code operation:<name>} and {@code server:<name>} (the server groups the
 * filter applies to), where {@code *} as a name means all of them.
 */
public class RuleFilter {

    private static final String ALL = "*";

    private final String name;
    private final Function<ObjectName, Boolean> matcher;
    private final Map<String, String> excludedAttributes = new HashMap<String, String>();
    private final Map<String, String> excludedOperations = new HashMap<String, String>();
    private final Map<String, String> servers = new HashMap<String, String>();

    public RuleFilter(String name, String pattern, String exclusions) {
        this.name = name;
        final ObjectName objectName;
        try {
            objectName = new ObjectName(pattern);
        } catch (MalformedObjectNameException e) {
            // A malformed pattern makes construction fail with an IllegalArgumentException that
            // names the filter.
            throw new IllegalArgumentException("filter " + name + ": " + e.getMessage(), e);
        }
        this.matcher = new Function<ObjectName, Boolean>() {
            public Boolean apply(ObjectName candidate) {
                // ObjectName.apply is true when the candidate matches this name or pattern.
                return objectName.apply(candidate);
            }
        };
        if (exclusions != null) {
            // Entries without a colon, and entries of an unknown kind, are skipped silently.
            // Example: "attribute:*, server:web" excludes all attributes and records the server
            // group web, because each part is trimmed.
            for (String entry : exclusions.split(",")) {
                // Only the first colon splits an entry, so the value may itself contain colons.
                int colon = entry.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String kind = entry.substring(0, colon).trim();
                String value = entry.substring(colon + 1).trim();
                if (kind.equals("attribute")) {
                    // The maps serve as sets, each name stored as its own value, so a repeated
                    // name is kept only once.
                    excludedAttributes.put(value, value);
                } else if (kind.equals("operation")) {
                    excludedOperations.put(value, value);
                } else if (kind.equals("server")) {
                    servers.put(value, value);
                }
            }
        }
    }

    public Function<ObjectName, Boolean> getMatcher() {
        return matcher;
    }

    public Map<String, String> getServers() {
        return servers;
    }

    /**
     * Only a literal * entry makes this true; listing every attribute name one by one does not.
     */
    public boolean excludesAllAttributes() {
        return excludedAttributes.containsKey(ALL);
    }

    public boolean excludesAllOperations() {
        return excludedOperations.containsKey(ALL);
    }

    public Map<String, String> getExcludedAttributes() {
        return excludedAttributes;
    }

    public Map<String, String> getExcludedOperations() {
        return excludedOperations;
    }

    public String toString() {
        return name;
    }
}
