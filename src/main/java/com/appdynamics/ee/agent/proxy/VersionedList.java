/*
 * Pairs a config list with its version. A null list is replaced by an empty immutable list, so
 * getValues never returns null; any other list is kept as passed, not copied.
 */
package com.appdynamics.ee.agent.proxy;

import java.util.Collections;
import java.util.List;

/**
 * A list part of the language agents' configuration with the config version in which it last changed.
 */
public final class VersionedList<T> {
    private final long version;
    private final List<T> values;

    public VersionedList(long version, List<T> values) {
        this.version = version;
        this.values = values == null ? Collections.<T>emptyList() : values;
    }

    public long getVersion() {
        return version;
    }

    public List<T> getValues() {
        return values;
    }
}
