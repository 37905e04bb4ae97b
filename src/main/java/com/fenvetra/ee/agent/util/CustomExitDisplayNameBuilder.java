/*
 * Joins the identifier values with " - " in the map's iteration order and records the result on
 * the exit point as its resolved name.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPoint;

import java.util.Map;

/**
 * The display name of a custom exit call: the values that identify the call, in order; the exit point's own name
 * when none was resolved.
 */
public final class CustomExitDisplayNameBuilder {

    private CustomExitDisplayNameBuilder() {
    }

    public static String build(Map<String, String> identifiers, CustomExitPoint exitPoint) {
        if (identifiers == null || identifiers.isEmpty()) {
            return exitPoint.getDisplayName();
        }
        StringBuilder name = new StringBuilder();
        // Order follows the map, so an ordered map gives a stable name: the values db and orders
        // give "db - orders".
        for (String value : identifiers.values()) {
            if (name.length() > 0) {
                name.append(" - ");
            }
            name.append(value);
        }
        exitPoint.setResolvedName(name.toString());
        return name.toString();
    }
}
