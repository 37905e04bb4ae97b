/*
 * Checks the string helpers of StringSplitter and StringUtils by their results on small inputs:
 * substring and suffix tests with a case flag, wildcard matching, a pattern built from a set of
 * names, literal splitting, trimmed list parsing, URI segment cutting, finding the n-th occurrence
 * of a character, and number and boolean parsing with defaults. Each test calls the static helpers
 * directly and shares no state with the others, so they can run in any order.
 */
package com.fenvetra.ee.util.string;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class StringMatchingTest {

    @Test
    void containsAndSuffixFollowCaseSensitivity() {
        assertTrue(StringSplitter.matchesContains("/shop/Cart/view", "cart", false));
        // The last argument set to true makes the check case-sensitive, so "Cart" no longer
        // contains "cart".
        assertFalse(StringSplitter.matchesContains("/shop/Cart/view", "cart", true));
        assertTrue(StringSplitter.matchesSuffix("/static/logo.PNG", ".png", false));
        assertFalse(StringSplitter.matchesSuffix("/static/logo.PNG", ".png", true));
        // The first argument is the value and the second the suffix, so a suffix longer than the
        // value never matches, even though "logo.png" itself ends in "png".
        assertFalse(StringSplitter.matchesSuffix("png", "logo.png", false));
        assertFalse(StringSplitter.matchesContains(null, "x", false));
    }

    @Test
    void wildcardMatchAnchorsBothEnds() {
        assertTrue(StringUtils.matches("com.acme.Order.save", "com.acme.*.save"));
        assertTrue(StringUtils.matches("com.acme.Order.save", "*"));
        // "saveAll" fails because the pattern must reach the end of the value, not just contain
        // "save" after the star.
        assertFalse(StringUtils.matches("com.acme.Order.saveAll", "com.acme.*.save"));
        assertFalse(StringUtils.matches("xcom.acme.Order.save", "com.acme.*"));
        // Stars may match nothing, but "a*b*b" still needs two b characters after the a, and "ab"
        // has only one.
        assertFalse(StringUtils.matches("ab", "a*b*b"));
        assertTrue(StringUtils.matches("exact", "exact"));
        assertFalse(StringUtils.matches(null, "x"));
    }

    @Test
    void builtPatternTakesNamesLiterallyWithPrefixOption() {
        // With the prefix option each name may be followed by anything, dots are taken literally
        // and the star matches any run, so "com.a*.impl" accepts "com.acme.impl.Foo".
        Pattern prefixes = StringSplitter.buildPattern(new LinkedHashSet<String>(Arrays.asList("java.", "com.a*.impl")), true);
        assertTrue(prefixes.matcher("java.util.List").matches());
        assertTrue(prefixes.matcher("com.acme.impl.Foo").matches());
        // "javax." fails because the dot in "java." is literal and has to meet a real dot, not the
        // x.
        assertFalse(prefixes.matcher("javax.servlet.Filter").matches());
        Pattern exact = StringSplitter.buildPattern(new LinkedHashSet<String>(Arrays.asList("a.b")), false);
        assertTrue(exact.matcher("a.b").matches());
        assertFalse(exact.matcher("axb").matches());
        // An empty set of names gives a pattern that matches nothing, not even the empty string.
        assertFalse(StringSplitter.buildPattern(new LinkedHashSet<String>(), true).matcher("").matches());
    }

    @Test
    void splittingIsLiteralAndListsAreTrimmed() {
        // The separator "||" is one literal string, not a regex alternation, so the single "|"
        // stays inside the second piece.
        assertArrayEquals(new String[] {"a", "b|c"}, StringSplitter.split("a||b|c", "||"));
        // A limit of 2 cuts only at the first dot and leaves "getName.x" whole.
        assertArrayEquals(new String[] {"0", "getName.x"}, StringSplitter.split("0.getName.x", ".", 2));
        assertArrayEquals(new String[] {"whole"}, StringSplitter.split("whole", ""));
        // Items are trimmed and the blank one between the commas is dropped.
        assertEquals(Arrays.asList("a", "b"), StringUtils.splitToList(" a , ,b "));
        // The item "x" is not a number and is skipped instead of failing the whole list.
        assertEquals(Arrays.asList(1, 3), StringUtils.splitToIntegers("1;x;3", ";"));
    }

    @Test
    void uriSegmentsAndOccurrences() {
        assertEquals("/shop/cart", StringUtils.firstSegments("/shop/cart/item/7", 2));
        assertEquals("/item/7", StringUtils.lastSegments("/shop/cart/item/7", 2));
        // Asking for more segments than "/a" has returns the whole path.
        assertEquals("/a", StringUtils.firstSegments("/a", 3));
        char[] chars = "a/b/c".toCharArray();
        // The slashes in "a/b/c" sit at indexes 1 and 3, so the second one is at 3. There is no
        // third one, and an occurrence count of 0 finds nothing, so both give -1.
        assertEquals(3, StringUtils.indexOfOccurrence(chars, '/', 0, 2));
        assertEquals(-1, StringUtils.indexOfOccurrence(chars, '/', 0, 3));
        assertEquals(-1, StringUtils.indexOfOccurrence(chars, '/', 0, 0));
    }

    @Test
    void parsingFallsBackToDefaults() {
        assertEquals(42, StringUtils.parseInt(" 42 ", 7));
        // "4x2" is not a whole number, so the default 7 is returned.
        assertEquals(7, StringUtils.parseInt("4x2", 7));
        assertEquals(-1, StringUtils.parseInt("none"));
        assertTrue(StringUtils.parseBoolean("TRUE", false));
        // A word that is neither true nor false gives back the default.
        assertTrue(StringUtils.parseBoolean("maybe", true));
        assertFalse(StringUtils.parseBoolean(null, false));
    }
}
