/*
 * Rewrites the map in place: every entry is removed and re-added trimmed, so the map must support
 * removal through its iterator.
 */
package com.fenvetra.ee.agent.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cleans the node properties the controller sends before they are dispatched: entries without a name or a value
 * are dropped, and names and values lose their surrounding blank space.
 */
public final class PropertySanitizer {

    private PropertySanitizer() {
    }

    public static void sanitize(Map<String, String> properties) {
        Map<String, String> cleaned = new HashMap<String, String>();
        for (Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            // Each entry is removed first and the cleaned ones are added after the loop, so no key
            // changes during iteration. Example: " port "=" 80 " becomes "port"="80". A blank or
            // null key and a null value are dropped, but a blank value is kept as "". If two keys
            // trim to the same name, the one iterated later wins.
            it.remove();
            if (entry.getKey() != null && entry.getValue() != null && entry.getKey().trim().length() > 0) {
                cleaned.put(entry.getKey().trim(), entry.getValue().trim());
            }
        }
        properties.putAll(cleaned);
    }
}
