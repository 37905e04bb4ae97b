/*
 * A value key whose equality and hash both use the category and the name, either of which may be
 * null, so it can serve as a map or set key.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * Identifies a managed object (such as a connection pool) by its category and name.
 */
public class ManagedObjectKey {

    private final String category;
    private final String name;

    public ManagedObjectKey(String category, String name) {
        this.category = category;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ManagedObjectKey)) {
            return false;
        }
        ManagedObjectKey other = (ManagedObjectKey) o;
        return equal(category, other.category) && equal(name, other.name);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        // Uses the same fields as equals, so equal keys hash alike; a null field adds 0.
        return (category == null ? 0 : category.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }

    public String toString() {
        // A null field prints as null, for example null/pool1.
        return category + '/' + name;
    }
}
