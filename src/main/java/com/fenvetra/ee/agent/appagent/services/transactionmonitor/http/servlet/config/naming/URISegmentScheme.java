/*
 * Its four constants share names with the first four of URISuffixScheme but not their order, so
 * the ordinals of the two enums do not correspond.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * How much of a request URI names a business transaction: all of it, its first or last N segments, or the segments
 * of given numbers. Its configuration names are kept by {@link SegmentSchemeRegistry}.
 */
public enum URISegmentScheme {
    FULL, FIRST_N_SEGMENTS, LAST_N_SEGMENTS, SEGMENT_NUMBERS
}
