/*
 * format sorts the entries by index, merges in an optional candidate and joins index:value pairs;
 * parse reads them back into an unordered HashMap. Null values are dropped when writing, and
 * malformed entries are dropped when reading.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes and reads a map of 1-based positions of an exit path to values (the hops' matching criteria) as one
 * header value: {@code index:value} entries separated by {@code ;}.
 */
public final class IndexedMapParser {

    private static final char ENTRY_SEPARATOR = ';';
    private static final char INDEX_SEPARATOR = ':';

    private IndexedMapParser() {
    }

    /** The map's entries, and the candidate value (if any) at {@code candidateIndex} where the map has none. */
    public static String format(Map<Integer, String> values, int candidateIndex, String candidate) {
        Map<Integer, String> sorted = new TreeMap<Integer, String>();
        if (values != null) {
            sorted.putAll(values);
        }
        // A candidate never replaces an existing entry. Example: {2:b, 1:a} with candidate c at 3
        // gives 1:a;2:b;3:c, while candidate c at 2 gives 1:a;2:b.
        if (candidate != null && !sorted.containsKey(candidateIndex)) {
            sorted.put(candidateIndex, candidate);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String> e : sorted.entrySet()) {
            // Null map values are left out, so a position holding null is absent after a round
            // trip.
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(ENTRY_SEPARATOR);
            }
            sb.append(e.getKey()).append(INDEX_SEPARATOR).append(e.getValue());
        }
        return sb.toString();
    }

    /** The map a header value holds; null for none. Entries that don't parse are skipped. */
    public static Map<Integer, String> parse(String text) {
        // Null or empty text yields null, but text with no entries that parse yields an empty map.
        if (text == null || text.isEmpty()) {
            return null;
        }
        Map<Integer, String> values = new HashMap<Integer, String>();
        for (String entry : text.split(String.valueOf(ENTRY_SEPARATOR))) {
            int sep = entry.indexOf(INDEX_SEPARATOR);
            // Skips entries with no colon, or with nothing before the colon, such as :x.
            if (sep <= 0) {
                continue;
            }
            try {
                // Only the index is trimmed. The value is everything after the first colon, so
                // 1:a:b maps 1 to a:b, and a later duplicate index overwrites an earlier one.
                values.put(Integer.valueOf(entry.substring(0, sep).trim()), entry.substring(sep + 1));
            } catch (NumberFormatException e) {
                // not an indexed entry
            }
        }
        return values;
    }
}
