/*
 * Static text checks the EUM filter needs: an HTML content-type test and a case-insensitive search
 * over a char buffer's used prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

/** Text helpers of the EUM filter, which is defined in the web application's class loader (EUMFilterInstaller). */
public final class EUMHtmlParserHelper {

    private EUMHtmlParserHelper() {
    }

    /** Whether a response of this content type is an HTML page. */
    public static boolean isHtml(String contentType) {
        // Prefix test in lower case, so "text/html; charset=UTF-8" counts. A null content type is
        // not HTML.
        return contentType != null && contentType.toLowerCase().startsWith("text/html");
    }

    /** The index of token in the first length chars from from on, ignoring case; -1 if absent. */
    public static int indexOfIgnoreCase(char[] chars, int length, String token, int from) {
        // last is the final start index at which the token still fits. A token longer than length
        // makes it negative, so the loop does not run and -1 is returned.
        int last = length - token.length();
        for (int i = Math.max(from, 0); i <= last; i++) {
            // Each candidate position builds a String of the token's length and compares it
            // ignoring case.
            if (token.regionMatches(true, 0, new String(chars, i, token.length()), 0, token.length())) {
                return i;
            }
        }
        return -1;
    }
}
