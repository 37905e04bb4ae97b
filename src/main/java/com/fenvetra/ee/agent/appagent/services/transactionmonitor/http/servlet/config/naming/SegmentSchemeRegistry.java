/*
 * Maps each of four URISegmentScheme values to a name held in a static table built once at class
 * load, and converts in both directions: fromName scans the entries linearly and nameOf looks one
 * up directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import java.util.HashMap;
import java.util.Map;

public class SegmentSchemeRegistry {

    /**
     * Filled only by the static block below; no shown code writes to it afterwards.
     */
    private static final Map<URISegmentScheme, SchemeEntry> schemeMap = new HashMap<>();

    private static final String[] decoded = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString("")};


    static {
        schemeMap.put(URISegmentScheme.FULL, new SchemeEntry(decoded[2]));
        schemeMap.put(URISegmentScheme.LAST_N_SEGMENTS, new SchemeEntry(decoded[1]));
        schemeMap.put(URISegmentScheme.FIRST_N_SEGMENTS, new SchemeEntry(decoded[0]));
        schemeMap.put(URISegmentScheme.SEGMENT_NUMBERS, new SchemeEntry(decoded[3]));
    }

    /**
     * Compares the given name with equals against each entry; a null or unknown name yields FULL,
     * and if two entries shared a name the result would depend on HashMap iteration order.
     */
    public static URISegmentScheme fromName(String name) {
        for (URISegmentScheme uriSegmentScheme : schemeMap.keySet()) {
            if (schemeMap.get(uriSegmentScheme).name.equals(name)) {
                return uriSegmentScheme;
            }
        }
        return URISegmentScheme.FULL;
    }

    /**
     * A scheme with no entry makes the lookup return null, so reading name throws
     * NullPointerException.
     */
    public static String nameOf(URISegmentScheme segmentScheme) {
        return schemeMap.get(segmentScheme).name;
    }

    /**
     * XORs each character with a key that cycles by index mod 5 through 109, 16, 65, 12 and 10,
     * then interns the result.
     */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
