/*
 * Turns one comma separated string into an ordered array of name/value pairs, trimming spaces
 * around both parts.
 */
package com.fenvetra.ee.controller.api.parsing;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads name=value pairs from a comma separated list, such as the host properties an agent reports.
 */
public final class NameValueParser {

    private NameValueParser() {
    }

    /**
     * @return the pairs in their order; an item without '=' is a name with an empty value, blank items are skipped
     */
    public static NameValuePair[] parse(String text) {
        // Null input returns the shared empty array rather than a new one.
        if (text == null) {
            return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Every comma separates items, so a value cannot contain one.
        for (String item : text.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            int eq = item.indexOf('=');
            if (eq < 0) {
                pairs.add(new NameValuePair(item, ""));
            } else {
                // Splits at the first '=', so "a=b=c" gives name a and value "b=c", and "=v" gives
                // an empty name.
                pairs.add(new NameValuePair(item.substring(0, eq).trim(), item.substring(eq + 1).trim()));
            }
        }
        return pairs.toArray(new NameValuePair[pairs.size()]);
    }
}
