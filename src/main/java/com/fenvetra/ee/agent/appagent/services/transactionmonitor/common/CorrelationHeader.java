/*
 * Parses and builds the key/value correlation header, keeping the fields in a LinkedHashMap so
 * build writes them in the order they were first read or put. A received header enters through the
 * CharSequence constructor into parse. put adds or replaces fields and checks the built length
 * against maxLength, and build or toString writes the header back out. The limit is static and
 * volatile, so one setMaxLength call applies to every header in the process at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The correlation header an exit call sends downstream: ordered key/value fields, written as
 * {@code key=value} pairs separated by {@code *} (the first commit's own separators are hidden).
 * {@link #headerName} is the transport's name for the header (HTTP header, message property...).
 */
public class CorrelationHeader {

    private static final char PAIR_SEPARATOR = '*';
    private static final char VALUE_SEPARATOR = '=';

    // The arguments of a reflective no-argument call (esb.Synapse*)
    public static final Object[] NO_ARGS = new Object[0];

    /** The longest header the agent sends (the monitor's setting); a field that would make it longer is refused. */
    private static volatile int maxLength = Integer.MAX_VALUE;

    /** The arguments of a transport's header lookup by name (a getter taking the header's name). */
    public static final Object[] LOOKUP_ARGS = {com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpCorrelationHeader.HEADER_NAME};
    protected String headerName;
    /**
     * Putting a key that is already present replaces its value but keeps its first position; e.g.
     * parsing "a=1*b=2*a=3" gives a=3 then b=2.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public CorrelationHeader() {
    }

    /** Parses a received header, or one already built (e.g. the transaction's naming part) to add fields to. */
    public CorrelationHeader(CharSequence header) {
        parse(header == null ? null : header.toString());
    }

    private void parse(String header) {
        if (header == null || header.isEmpty()) {
            return;
        }
        int start = 0;
        // Using <= lets the last pair after the final separator be read; start passes the length
        // only after that pair, so the loop always ends, and a trailing '*' yields an empty pair
        // that is skipped.
        while (start <= header.length()) {
            int end = header.indexOf(PAIR_SEPARATOR, start);
            if (end < 0) {
                end = header.length();
            }
            String pair = header.substring(start, end);
            // Only the first '=' splits, so "k=a=b" gives k -> "a=b"; a pair with no '=' or with
            // an empty key (eq is 0) is dropped.
            int eq = pair.indexOf(VALUE_SEPARATOR);
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            start = end + 1;
        }
    }

    public String get(String key) {
        return fields.get(key);
    }

    public static void setMaxLength(int length) {
        // Zero or a negative length means no limit.
        maxLength = length > 0 ? length : Integer.MAX_VALUE;
    }

    /** Sets a field (a null value removes it); the field is refused if the header would exceed the limit. */
    public void put(String key, CharSequence value) throws CorrelationException {
        if (value == null) {
            fields.remove(key);
            return;
        }
        // The field is stored before the check so that the length measured is that of the header
        // as it would be sent; the old value is kept for the rollback.
        String previous = fields.put(key, value.toString());
        String header = build();
        // Example: with a limit of 10 and field a=1, putting b=123456 builds "a=1*b=123456" (12
        // characters), so b is removed again and the exception carries that rejected header.
        if (header.length() > maxLength) {
            if (previous == null) {
                fields.remove(key);
            } else {
                fields.put(key, previous);
            }
            throw new CorrelationException(header, "header longer than " + maxLength + " characters at field " + key);
        }
    }

    /** A copy of the fields, in header order. */
    public Map<String, String> toMap() {
        return new LinkedHashMap<String, String>(fields);
    }

    public String build() {
        // No separator comes before the first pair, and a header with no fields builds to the
        // empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append(PAIR_SEPARATOR);
            }
            sb.append(e.getKey()).append(VALUE_SEPARATOR).append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return build();
    }
}
