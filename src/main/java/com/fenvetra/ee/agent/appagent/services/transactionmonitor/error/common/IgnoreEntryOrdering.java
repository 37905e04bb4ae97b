/*
 * Sorts ignore entries in place in natural String order, so the list passed in must be modifiable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import java.util.Collections;
import java.util.List;

/** Puts the configured ignore entries in a stable order, so that rules are built and logged the same way each time. */
final class IgnoreEntryOrdering {

    private IgnoreEntryOrdering() {
    }

    static void apply(List<String> entries) {
        Collections.sort(entries);
    }
}
