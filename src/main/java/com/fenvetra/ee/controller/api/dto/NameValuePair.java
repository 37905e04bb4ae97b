/*
 * Keeps a name and a string value, and converts between maps and arrays of pairs.
 * convertMapToOrderedNameValuePairs builds on convertMap, and convertNameValuePairsToMap goes the
 * other way; LogAppenderConfig relies on that last one for its lookups.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named value, and the conversions between arrays of them and maps.
 */
public class NameValuePair implements java.io.Serializable {

    /**
     * Shared and returned for every null or empty map, so callers can't count on a fresh array;
     * being zero-length, it can't be written into.
     */
    public static final NameValuePair[] EMPTY_NAME_VALUE_PAIR_ARRAY = new NameValuePair[0];

    private String name;
    private String value;

    public NameValuePair() {
    }

    /**
     * @param value kept as its string form
     */
    public NameValuePair(String name, Object value) {
        this.name = name;
        this.value = value == null ? null : value.toString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return one pair per entry, in the map's order; an empty array for a null map
     */
    public static NameValuePair[] convertMap(Map map) {
        if (map == null || map.isEmpty()) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        NameValuePair[] pairs = new NameValuePair[map.size()];
        int i = 0;
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // String.valueOf turns a null key into the text "null", so every pair gets a non-null
            // name; each value is stored through the constructor's toString.
            pairs[i++] = new NameValuePair(String.valueOf(entry.getKey()), entry.getValue());
        }
        return pairs;
    }

    /**
     * @return one pair per entry, sorted by name
     */
    public static NameValuePair[] convertMapToOrderedNameValuePairs(Map<String, String> map) {
        NameValuePair[] pairs = convertMap(map);
        // Sorts in place with String.compareTo, which is case-sensitive, so "B" sorts before "a";
        // names from convertMap are never null.
        Arrays.sort(pairs, new Comparator<NameValuePair>() {
            public int compare(NameValuePair a, NameValuePair b) {
                return a.name.compareTo(b.name);
            }
        });
        return pairs;
    }

    /**
     * @return the pairs as a map in their order, a later pair replacing an earlier one of the same name
     */
    public static Map<String, String> convertNameValuePairsToMap(NameValuePair[] pairs) {
        // LinkedHashMap keeps the position where a name was first inserted: [a=1, b=2, a=3] gives
        // {a=3, b=2} in the order a, b. A null array or null entries add nothing.
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                if (pair != null) {
                    map.put(pair.name, pair.value);
                }
            }
        }
        return map;
    }

    @Override
    public String toString() {
        // Nulls print as "null", so a pair with neither field set shows null=null.
        return name + "=" + value;
    }
}
