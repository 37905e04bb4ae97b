/*
 * Holds a growable character buffer for response output and scans it, without copying, for the end
 * of an opening tag. The head tag is tried first, and the html tag only when no complete head tag
 * is found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import java.util.Arrays;

/**
 * Finds where the EUM script goes in a page: right after the opening head tag, else right after the opening html
 * tag; nowhere when the page has neither.
 */
public final class EUMHtmlParser {

    private EUMHtmlParser() {
    }

    /** The index the script is inserted at, or -1. */
    public static int findInjectionPoint(MyCharBuffer page) {
        // -1 from the head search means no usable head tag, so the opening html tag is tried next.
        int index = tagEnd(page, "<head");
        return index >= 0 ? index : tagEnd(page, "<html");
    }

    private static int tagEnd(MyCharBuffer page, String tag) {
        char[] chars = page.chars();
        int from = 0;
        while (true) {
            int start = EUMHtmlParserHelper.indexOfIgnoreCase(chars, page.length(), tag, from);
            if (start < 0) {
                return -1;
            }
            int after = start + tag.length();
            // The tag name must be followed by '>' or whitespace, so "<header" does not match
            // "<head". A name that ends exactly at the buffer's end is skipped as well.
            if (after < page.length() && (chars[after] == '>' || Character.isWhitespace(chars[after]))) {
                // The first '>' after the name ends the tag. For "<html><head>", the name starts
                // at 6, after is 11, chars[11] is '>', and 12 is returned.
                for (int i = after; i < page.length(); i++) {
                    if (chars[i] == '>') {
                        return i + 1;
                    }
                }
                // An unclosed tag gives -1, and findInjectionPoint then tries the html tag.
                return -1;
            }
            // After a near match such as "<headline", the search resumes just past the name.
            from = after;
        }
    }

    /** The characters a buffered response wrote. */
    public static final class MyCharBuffer {

        /**
         * Starts with 1024 chars, and length counts the used prefix. Slots past length may hold
         * leftover data, so every reader must stop at length().
         */
        private char[] chars = new char[1024];
        private int length;

        public void append(char[] source, int offset, int count) {
            if (length + count > chars.length) {
                // Grows to double the capacity, or to exactly what is needed if that is more. For
                // example, appending 3000 chars to an empty 1024 buffer grows it to 3000.
                chars = Arrays.copyOf(chars, Math.max(chars.length * 2, length + count));
            }
            System.arraycopy(source, offset, chars, length, count);
            length += count;
        }

        public void append(String text) {
            append(text.toCharArray(), 0, text.length());
        }

        public int length() {
            return length;
        }

        /**
         * Returns the live array rather than a copy, which is why callers bound their reads by
         * length().
         */
        char[] chars() {
            return chars;
        }

        @Override
        public String toString() {
            return new String(chars, 0, length);
        }
    }
}
