/*
 * Null-tolerant helpers for configuration values: parsing numbers and booleans with fallbacks,
 * trimming and cutting text, splitting comma lists into trimmed non-empty entries through
 * StringSplitter.split and joining them back, wildcard matching, URI segment slicing, identifier
 * cleanup and size formatting. The one-argument split, splitToList, splitToSet, parseIntArray and
 * join forms all use LIST_SEPARATOR, so a list written by join reads back through split, minus
 * surrounding blanks and empty entries. Everything is static and stateless apart from the constant
 * tables.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.StringTokenIterator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

/** String helpers for configuration values, names and log text. All take null as "no value". */
public final class StringUtils {

    /**
     * Shared zero-length array, returned for null input and passed to toArray as the type hint; it
     * never holds elements.
     */
    public static final String[] EMPTY_ARRAY = new String[0];

    /** Separator of the one-argument split and join forms: config lists are comma separated. */
    private static final String LIST_SEPARATOR = ",";

    /**
     * Indexed by how many times formatSize divides by 1024; the last entry caps the unit, so
     * anything from 1024 TB up is still shown in TB.
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        // trim removes every character up to U+0020, so a value of only spaces, tabs or line
        // breaks counts as blank.
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /** Null-safe equality of two values (texts, lists, maps...). */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean startsWith(String value, CharSequence prefix) {
        return value != null && prefix != null && value.startsWith(prefix.toString());
    }

    /**
     * True if the value matches the pattern, where '*' in the pattern stands for any run of characters
     * (a pattern without '*' must equal the value).
     */
    public static boolean matches(String value, String pattern) {
        if (value == null || pattern == null) {
            // With one side null, this is true only when both are null.
            return value == pattern;
        }
        // The -1 limit keeps empty leading and trailing pieces, so "*a" gives ["", "a"] and a
        // trailing '*' leaves an empty last piece that accepts any tail.
        String[] parts = pattern.split("\\*", -1);
        if (parts.length == 1) {
            return value.equals(pattern);
        }
        // The first piece must sit at the start and the last at the end; middle pieces are found
        // left to right, each search beginning after the previous match, and taking the earliest
        // occurrence never rules out a later fit.
        if (!value.startsWith(parts[0])) {
            return false;
        }
        int at = parts[0].length();
        for (int i = 1; i < parts.length - 1; i++) {
            int found = value.indexOf(parts[i], at);
            if (found < 0) {
                return false;
            }
            at = found + parts[i].length();
        }
        String last = parts[parts.length - 1];
        // The length check keeps the last piece from overlapping text already consumed. Example:
        // value "ab", pattern "ab*b": at is 2 after the prefix, and 2 - 1 = 1 is below 2, so the
        // result is false although "ab" ends with "b".
        return value.length() - last.length() >= at && value.endsWith(last);
    }

    public static int parseInt(String value, int defaultValue) {
        if (isBlank(value)) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is ignored; out-of-range numbers and text such as "1.5" throw
            // and fall back to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The number, or -1 when the value is not one. */
    public static int parseInt(String value) {
        // A value of "-1" and an unparseable one give the same result.
        return parseInt(value, -1);
    }

    public static long parseLong(String value, long defaultValue) {
        if (isBlank(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The number, or -1 when the value is not one. */
    public static long parseLong(String value) {
        return parseLong(value, -1L);
    }

    /** "true" or "false" in any case, else the default. */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (value != null) {
            String v = value.trim();
            // Anything else, including "yes", "1" or blank, yields the default rather than false
            // as Boolean.parseBoolean would.
            if (v.equalsIgnoreCase("true")) {
                return true;
            }
            if (v.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    /** The comma-separated numbers of the value; entries that are not numbers are left out. */
    public static int[] parseIntArray(String value) {
        // Example: " 3, x, ,7 " gives [3, 7]: the blank entry is dropped by splitToList and "x" by
        // splitToIntegers.
        List<Integer> numbers = splitToIntegers(value, LIST_SEPARATOR);
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = numbers.get(i);
        }
        return result;
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    public static String truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

    /** Cuts the builder to at most maxLength characters and returns its text. */
    public static String truncate(StringBuilder builder, int maxLength) {
        if (builder.length() > maxLength) {
            // Math.max keeps a negative maxLength from reaching setLength, which would throw; the
            // builder is shortened in place, so the caller's builder holds the cut text too.
            builder.setLength(Math.max(0, maxLength));
        }
        return builder.toString();
    }

    public static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }

    // --- splitting and joining ---

    /** The trimmed, non-empty entries of a comma-separated value. */
    public static String[] split(String value) {
        return splitToList(value).toArray(EMPTY_ARRAY);
    }

    public static List<String> splitToList(String value) {
        return splitToList(value, LIST_SEPARATOR);
    }

    /** The trimmed, non-empty entries of the value between the separators (an empty separator: one entry). */
    public static List<String> splitToList(String value, String separator) {
        List<String> result = new ArrayList<String>();
        if (value == null) {
            return result;
        }
        // StringSplitter.split keeps empty parts, which are dropped here after trimming; an empty
        // separator gives the whole trimmed value as one entry.
        for (String part : StringSplitter.split(value, separator)) {
            String entry = part.trim();
            if (entry.length() > 0) {
                result.add(entry);
            }
        }
        return result;
    }

    public static Set<String> splitToSet(String value) {
        // LinkedHashSet keeps each entry at its first position and drops later duplicates.
        return new LinkedHashSet<String>(splitToList(value));
    }

    public static List<Integer> splitToIntegers(String value, String separator) {
        List<Integer> result = new ArrayList<Integer>();
        for (String entry : splitToList(value, separator)) {
            try {
                result.add(Integer.valueOf(entry));
            } catch (NumberFormatException e) {
                // not a number: left out
            }
        }
        return result;
    }

    /** Iterates over the tokens of the value between any of the delimiter characters. */
    public static StringTokenIterator tokenize(String value, String delimiters) {
        // A null value yields no tokens, and a null or empty delimiter set falls back to the
        // comma. Unlike splitToList, every character of delimiters separates on its own, empty
        // tokens are skipped and tokens are not trimmed.
        final StringTokenizer tokenizer = new StringTokenizer(value == null ? "" : value,
                isEmpty(delimiters) ? LIST_SEPARATOR : delimiters);
        return new StringTokenIterator() {
            public boolean hasNext() {
                return tokenizer.hasMoreTokens();
            }

            public String next() {
                return tokenizer.nextToken();
            }
        };
    }

    public static String join(Object[] values) {
        return values == null ? null : join(Arrays.asList(values), LIST_SEPARATOR);
    }

    public static String join(int[] values) {
        if (values == null) {
            return null;
        }
        // Boxed so the Collection form does the joining, with each number appended in decimal.
        List<Integer> boxed = new ArrayList<Integer>(values.length);
        for (int value : values) {
            boxed.add(value);
        }
        return join(boxed, LIST_SEPARATOR);
    }

    public static String join(long[] values) {
        if (values == null) {
            return null;
        }
        List<Long> boxed = new ArrayList<Long>(values.length);
        for (long value : values) {
            boxed.add(value);
        }
        return join(boxed, LIST_SEPARATOR);
    }

    public static String join(Collection<?> values) {
        return join(values, LIST_SEPARATOR);
    }

    public static String join(Collection<?> values, String separator) {
        if (values == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (Iterator<?> it = values.iterator(); it.hasNext();) {
            // A null element is appended as "null"; an empty collection gives "" while a null one
            // gives null.
            result.append(it.next());
            if (it.hasNext()) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    /** "[a, b]" for an array, "null" for none. */
    public static String arrayToString(Object[] values) {
        return Arrays.toString(values);
    }

    // --- URIs, names and characters ---

    /** The first count '/'-separated segments of the URI, with its leading '/' if it has one. */
    public static String firstSegments(String uri, int count) {
        // Empty segments from "//" or a trailing '/' are dropped, so count refers to non-empty
        // segments. Example: firstSegments("/a/b/c", 2) gives "/a/b" and lastSegments gives
        // "/b/c"; with count or fewer segments the URI comes back unchanged, trailing '/'
        // included.
        List<String> segments = splitToList(uri, "/");
        if (segments.size() <= count) {
            // A null URI gives no segments, so it is returned as null for any count of 0 or more.
            return uri;
        }
        String prefix = uri.startsWith("/") ? "/" : "";
        return prefix + join(segments.subList(0, count), "/");
    }

    /** The last count '/'-separated segments of the URI, with a leading '/' if the URI has one. */
    public static String lastSegments(String uri, int count) {
        List<String> segments = splitToList(uri, "/");
        if (segments.size() <= count) {
            return uri;
        }
        String prefix = uri.startsWith("/") ? "/" : "";
        return prefix + join(segments.subList(segments.size() - count, segments.size()), "/");
    }

    /**
     * The index of the occurrence-th delimiter at or after from; from - 1 for the 0th, -1 if there are
     * fewer occurrences.
     */
    public static int indexOfOccurrence(char[] chars, char delimiter, int from, int occurrence) {
        if (occurrence <= 0) {
            // from - 1 marks the position just before the search range, so a caller can take text
            // from the result + 1 for every occurrence, including the 0th.
            return from - 1;
        }
        int seen = 0;
        for (int i = from; i < chars.length; i++) {
            // seen only increments on a delimiter because && short-circuits.
            if (chars[i] == delimiter && ++seen == occurrence) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(StringBuilder builder, String text) {
        return builder.indexOf(text);
    }

    /** The first length characters of the builder. */
    public static String substring(StringBuilder builder, int length) {
        return builder.substring(0, length);
    }

    /**
     * What the regular expression's groups capture in the text, joined (the whole match when it has no group);
     * null when the expression finds nothing.
     */
    public static String expand(String regex, CharSequence text) {
        // The expression is compiled on every call, and only its first match is used.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            return null;
        }
        if (matcher.groupCount() == 0) {
            return matcher.group();
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= matcher.groupCount(); i++) {
            // A group that took no part in the match is null and is skipped, so "(a)|(b)" on "b"
            // gives "b".
            if (matcher.group(i) != null) {
                result.append(matcher.group(i));
            }
        }
        return result.toString();
    }

    /** The first count characters of the value (all of it if shorter). */
    public static String substringChars(String value, int count) {
        if (value == null || count < 0) {
            return value;
        }
        return truncate(value, count);
    }

    /** The value without its last count characters. */
    public static String subtractChars(String value, int count) {
        if (value == null || count < 0) {
            return value;
        }
        // Example: subtractChars("hello", 2) gives "hel"; removing as many characters as the value
        // has, or more, gives the empty string.
        return count >= value.length() ? "" : value.substring(0, value.length() - count);
    }

    /** The index of the first character that cannot be part of a Java name, or -1. */
    public static int indexOfDelimiter(String value) {
        if (value == null) {
            return -1;
        }
        for (int i = 0; i < value.length(); i++) {
            // Dots, spaces, brackets and the like stop the scan, so "foo.bar" gives 3.
            if (!Character.isJavaIdentifierPart(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Every character that is not a letter or digit replaced by the given one. */
    public static String replaceSpecialChars(String value, char replacement) {
        if (value == null) {
            return null;
        }
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!Character.isLetterOrDigit(chars[i])) {
                chars[i] = replacement;
            }
        }
        return new String(chars);
    }

    /** The name as a Java identifier ('_' for characters that can't be in one), or null if nothing is left. */
    public static String toIdentifier(String name) {
        if (isBlank(name)) {
            return null;
        }
        String trimmed = name.trim();
        StringBuilder result = new StringBuilder(trimmed.length() + 1);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            result.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        // Index 0 exists because a non-blank name trims to at least one character. A leading digit
        // gets a '_' in front, so "1 a" becomes "_1_a".
        if (!Character.isJavaIdentifierStart(result.charAt(0))) {
            result.insert(0, '_');
        }
        return result.toString();
    }

    /** The package part of a fully-qualified class name, "" for the default package. */
    public static String getPackageName(String className) {
        if (className == null) {
            return null;
        }
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /**
     * The method name in the class name of a compiled script frame: the part after the last "$$", without the
     * "_digits" suffix the compiler adds; null if the name has no such part.
     */
    public static String extractMethodName(String source, AgentLogger logger) {
        int marker = source == null ? -1 : source.lastIndexOf("$$");
        // The second check rejects a name ending in "$$", which would leave an empty method name.
        if (marker < 0 || marker + 2 >= source.length()) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("no method name in " + source);
            }
            return null;
        }
        String name = source.substring(marker + 2);
        int suffix = name.lastIndexOf('_');
        // suffix > 0 keeps a name that is only "_digits" whole, and the upper bound leaves a
        // trailing '_' alone. Example: "Script$$run_12" gives "run", while "Script$$do_it" stays
        // "do_it".
        if (suffix > 0 && suffix < name.length() - 1) {
            boolean digits = true;
            for (int i = suffix + 1; i < name.length(); i++) {
                digits &= Character.isDigit(name.charAt(i));
            }
            if (digits) {
                name = name.substring(0, suffix);
            }
        }
        return name;
    }

    /** A byte count in the largest unit that keeps it at least 1, e.g. "1.5 MB". */
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Math.abs lets negative counts scale too. Example: 1536 divides once to 1.5 and prints
        // "1.5 KB"; 1023 stays in bytes and prints "1023 B" with no decimal.
        while (Math.abs(size) >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // String.format here and NumberFormat below use the default locale, so decimal and
        // grouping separators follow it.
        return unit == 0 ? bytes + " " + SIZE_UNITS[0] : String.format("%.1f %s", size, SIZE_UNITS[unit]);
    }

    /** The number with grouping separators, e.g. "1,234,567". */
    public static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }
}
