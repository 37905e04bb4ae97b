/*
 * Checks that NameValueParser turns a comma-separated "name=value" string into pairs, and that the
 * pairs fold back into a map.
 */
package com.fenvetra.ee.controller.api.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NameValueParserTest {

    @Test
    void hostPropertiesBecomePairsAndBackAMap() {
        // Items are trimmed and the empty item between ",," is dropped, leaving zone, rack, flag,
        // zone. "flag" has no "=", so it gets "" as its value.
        NameValuePair[] pairs = NameValueParser.parse(" zone = eu-1 ,, rack=r7,flag, zone=eu-2");
        assertEquals(4, pairs.length);
        assertEquals("zone", pairs[0].getName());
        assertEquals("eu-1", pairs[0].getValue());
        assertEquals("", pairs[2].getValue());
        Map<String, String> map = NameValuePair.convertNameValuePairsToMap(pairs);
        // The later duplicate wins the value, yet the key keeps its first position, so the map
        // keeps insertion order.
        assertEquals("eu-2", map.get("zone"));
        assertEquals("[zone, rack, flag]", map.keySet().toString());
        // null input gives an empty array, not an exception.
        assertEquals(0, NameValueParser.parse(null).length);
    }
}
