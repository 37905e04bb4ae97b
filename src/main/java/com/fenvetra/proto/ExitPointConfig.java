/*
 * Static holder of the agent's built-in custom exit points; each list entry maps a class name to
 * its definitions.
 */
package com.fenvetra.proto;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The custom exit points the agent itself ships, by class name, in two groups: the primary ones and the secondary
 * ones that the transaction monitor registers as "turbo" exits unless that is switched off. The first commit holds
 * no such definitions (their lists are not part of it), so both groups are empty: only the exit points the controller
 * configures are instrumented.
 */
public final class ExitPointConfig {

    private ExitPointConfig() {
    }

    public static List<Map<String, List<CustomExitPointDefinition>>> getPrimaryExitPoints() {
        // Collections.emptyList is immutable, so callers can iterate it, but adding to it throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    public static List<Map<String, List<CustomExitPointDefinition>>> getSecondaryExitPoints() {
        return Collections.emptyList();
    }
}
