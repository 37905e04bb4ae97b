/*
 * Pairs a config value with its version; unlike VersionedList, a null value is kept as null, so
 * getValue may return null.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * One part of the language agents' configuration with the config version in which it last changed.
 */
public final class VersionedValue<T> {
    private final long version;
    private final T value;

    public VersionedValue(long version, T value) {
        this.version = version;
        this.value = value;
    }

    public long getVersion() {
        return version;
    }

    public T getValue() {
        return value;
    }
}
