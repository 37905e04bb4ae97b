/*
 * Immutable wrapper around one Long, which may be null; getValue returns exactly what the
 * constructor received.
 */
package com.fenvetra.ee.agent.util;

/**
 * A boxed id kept as a map value.
 */
public final class LongHolder {

    private final Long value;

    public LongHolder(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
