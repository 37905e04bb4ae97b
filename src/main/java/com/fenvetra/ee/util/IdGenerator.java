/*
 * Returns a fresh random UUID in its 36-character text form on each call.
 */
package com.fenvetra.ee.util;

import java.util.UUID;

/** Ids unique across agents and restarts. */
public final class IdGenerator {
    private IdGenerator() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
