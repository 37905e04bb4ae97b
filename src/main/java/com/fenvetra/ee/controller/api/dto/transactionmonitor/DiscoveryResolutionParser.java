/*
 * Splits a comma-separated string into trimmed items and leaves out the blank ones.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the discovery resolution of a discovery configuration: a comma separated list of the levels of detail
 * discovered transactions are named at.
 */
public final class DiscoveryResolutionParser {

    private DiscoveryResolutionParser() {
    }

    /** @return the levels, trimmed, blanks left out */
    public static List<String> parse(String text) {
        List<String> levels = new ArrayList<String>();
        // Null gives an empty list, and so does an all-blank string. For example, " a, ,b " splits
        // into " a", " " and "b ", which gives [a, b].
        if (text != null) {
            for (String level : text.split(",")) {
                if (level.trim().length() > 0) {
                    levels.add(level.trim());
                }
            }
        }
        return levels;
    }
}
