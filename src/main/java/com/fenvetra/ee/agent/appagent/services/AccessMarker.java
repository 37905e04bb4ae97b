/*
 * Final, with only a private constructor: nothing outside the class can create or extend it.
 */
package com.fenvetra.ee.agent.appagent.services;

/**
 * Marks the package-private constructors of this package's helpers (DebugLogger, DefaultServiceProvider).
 */
final class AccessMarker {
    private AccessMarker() {
    }
}
