/*
 * Builds two read-only lookup tables, fixed once in the static initializer, that map a type name
 * to the set of method names belonging to it. Every name comes from passing an embedded literal
 * through prepare and then decode, so the tables never change after class loading. filterMap holds
 * a small group of types and is the only table isFiltered reads. jacksonMap holds a second group
 * and then has all of filterMap's entries copied over it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CallElementFilter {

    /**
     * Contains the second group of entries plus every entry of filterMap, wrapped unmodifiable;
     * isFiltered never consults it.
     */
    static final Map<String, Set<String>> jacksonMap;

    /**
     * Holds only the first group of three types; this is the sole table consulted by isFiltered.
     */
    static final Map<String, Set<String>> filterMap;

    /**
     * Two elements; the first is the very same interned instance as baseType.
     */
    static final String[] entryTypes;

    /**
     * Static field initializers and the static block run in textual order, so defaultType and
     * baseType are already set when the block below builds entryTypes.
     */
    static final String defaultType = decode(prepare(""));

    static final String baseType = decode(prepare(""));

    static final String[] knownTypes;

    static {
        entryTypes = new String[]{baseType, decode(prepare(""))};
        knownTypes = new String[]{decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare(""))};

        // Types mapped to the methods that are filtered out.
        Map<String, Set<String>> typeMethodsMap = new HashMap<String, Set<String>>();

        String type = decode(prepare(""));
        Set<String> methods = new HashSet<String>();
        methods.add(decode(prepare("")));
        methods.add(decode(prepare("")));
        typeMethodsMap.put(type, Collections.unmodifiableSet(methods));

        type = decode(prepare(""));
        methods = new HashSet<String>();
        methods.add(decode(prepare("")));
        typeMethodsMap.put(type, Collections.unmodifiableSet(methods));

        type = decode(prepare(""));
        methods = new HashSet<String>();
        methods.add(decode(prepare("")));
        methods.add(decode(prepare("")));
        methods.add(decode(prepare("")));
        typeMethodsMap.put(type, Collections.unmodifiableSet(methods));

        // Every filtered type, including the ones above.
        Map<String, Set<String>> allTypeMethodsMap = new HashMap<String, Set<String>>();

        methods = new HashSet<String>();
        methods.add(decode(prepare("")));
        // One unmodifiable set instance is stored under three keys, so the keys share membership
        // and none of them can alter it through the map.
        Set<String> sharedMethods = Collections.unmodifiableSet(methods);
        allTypeMethodsMap.put(decode(prepare("")),
                sharedMethods);
        allTypeMethodsMap.put(decode(prepare("")),
                sharedMethods);
        allTypeMethodsMap.put(decode(prepare("")),
                sharedMethods);

        methods = new HashSet<String>();
        methods.add(decode(prepare("")));
        sharedMethods = Collections.unmodifiableSet(methods);
        allTypeMethodsMap.put(decode(prepare("")),
                sharedMethods);
        allTypeMethodsMap.put(decode(prepare("")),
                sharedMethods);

        methods = new HashSet<String>();
        methods.add(decode(prepare("")));
        methods.add(decode(prepare("")));
        sharedMethods = Collections.unmodifiableSet(methods);
        allTypeMethodsMap.put(decode(prepare("")), sharedMethods);
        allTypeMethodsMap.put(decode(prepare("")), sharedMethods);

        type = decode(prepare(""));
        methods = new HashSet<String>();
        methods.add(decode(prepare("")));
        allTypeMethodsMap.put(type, Collections.unmodifiableSet(methods));

        // Copied last, so for a type present in both groups the filterMap set replaces the entry
        // put earlier.
        allTypeMethodsMap.putAll(typeMethodsMap);

        jacksonMap = Collections.unmodifiableMap(allTypeMethodsMap);
        filterMap = Collections.unmodifiableMap(typeMethodsMap);
    }

    /**
     * Returns false when the type has no entry, so unknown types are never filtered; matching is
     * exact and case-sensitive on both type and method.
     */
    public static boolean isFiltered(String type, String method) {
        Set<String> set = filterMap.get(type);
        return set != null && set.contains(method);
    }

    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is altered, by XOR with 0x1e; any other length comes back
        // unchanged for decode to process.
        if (chars.length == 1) {
            chars[0] ^= 0x1e;
        }
        return chars;
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(char[] chars) {
        int length = chars.length;
        // The key repeats every five positions by index modulo 5, e.g. index 7 gives 7 % 5 = 2 and
        // key 17; the array is changed in place.
        for (int idx = 0; idx < length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        // Interning lets equal decoded names share one instance across the tables and with other
        // interned strings.
        return new String(chars).intern();
    }
}
