/*
 * Code outside this package can build a ClassKeyedMap only through this factory, since that
 * class's constructor is package-private.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Creates the maps that hold one value per class.
 */
public final class ClassKeyedMaps {

    private ClassKeyedMaps() {
    }

    public static ClassKeyedMap create(AgentLogger logger) {
        return new ClassKeyedMap(logger);
    }
}
