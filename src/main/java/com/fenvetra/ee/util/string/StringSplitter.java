/*
 * Literal-text helpers that StringUtils builds on: split cuts a value at every occurrence of a
 * separator string, and buildPattern reuses split on '*' to turn wildcard names into one
 * alternation regex with each literal piece quoted. The matching helpers treat an empty part or
 * suffix as matching nothing rather than everything. All methods are static and keep no state.
 */
package com.fenvetra.ee.util.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/** Splitting, replacing and matching on literal text (no regular expressions in the arguments). */
public final class StringSplitter {

    private StringSplitter() {
    }

    /** The parts of the value between the separators; an empty separator leaves the value whole. */
    public static String[] split(String value, String separator) {
        return split(value, separator, 0);
    }

    /** As split, but at most limit parts (the last holds the rest) when limit is above 0. */
    public static String[] split(String value, String separator, int limit) {
        if (value == null) {
            return StringUtils.EMPTY_ARRAY;
        }
        if (separator == null || separator.length() == 0) {
            return new String[] {value};
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int found;
        // Each indexOf search begins at start, which then moves past the separator found; once
        // limit - 1 parts are taken the loop stops and the remainder, separators and all, becomes
        // the last part. Example: split("a,b,,c", ",", 2) gives ["a", "b,,c"], while limit 0 gives
        // ["a", "b", "", "c"], keeping empty parts.
        while ((limit <= 0 || parts.size() < limit - 1) && (found = value.indexOf(separator, start)) >= 0) {
            parts.add(value.substring(start, found));
            start = found + separator.length();
        }
        // This always runs, so a value without the separator comes back as one part, and an empty
        // value as one empty part.
        parts.add(value.substring(start));
        return parts.toArray(StringUtils.EMPTY_ARRAY);
    }

    /** Every occurrence of target in the value replaced by replacement. */
    public static String replace(String value, String target, String replacement) {
        if (value == null || target == null || target.length() == 0 || replacement == null) {
            return value;
        }
        return value.replace(target, replacement);
    }

    /** Whether the value contains part; an empty part (an exclusion that names nothing) matches no value. */
    public static boolean matchesContains(String value, String part, boolean caseSensitive) {
        if (value == null || part == null || part.isEmpty()) {
            return false;
        }
        return caseSensitive ? value.contains(part) : value.toLowerCase().contains(part.toLowerCase());
    }

    /** Whether the value ends with suffix; an empty suffix matches no value. */
    public static boolean matchesSuffix(String value, String suffix, boolean caseSensitive) {
        if (value == null || suffix == null || suffix.isEmpty()) {
            return false;
        }
        // A suffix longer than the value gives a negative offset, which regionMatches answers with
        // false.
        return value.regionMatches(!caseSensitive, value.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * One pattern matching any of the names, each taken literally except '*' for any run of characters;
     * prefixes true: a name also matches what starts with it. No names: a pattern that matches nothing.
     */
    public static Pattern buildPattern(Collection<String> names, boolean prefixes) {
        if (names == null || names.isEmpty()) {
            // (?!) is a negative lookahead on the empty string, so it fails at every position.
            return Pattern.compile("(?!)");
        }
        StringBuilder regex = new StringBuilder();
        for (Iterator<String> it = names.iterator(); it.hasNext();) {
            // A name of just "*" splits into two empty pieces and becomes "(?:.*)"; "a*b" becomes
            // the quoted "a", then ".*", then the quoted "b".
            String[] pieces = split(it.next(), "*");
            regex.append("(?:");
            for (int i = 0; i < pieces.length; i++) {
                if (i > 0) {
                    regex.append(".*");
                }
                if (pieces[i].length() > 0) {
                    regex.append(Pattern.quote(pieces[i]));
                }
            }
            regex.append(prefixes ? ".*)" : ")");
            if (it.hasNext()) {
                regex.append('|');
            }
        }
        return Pattern.compile(regex.toString());
    }
}
