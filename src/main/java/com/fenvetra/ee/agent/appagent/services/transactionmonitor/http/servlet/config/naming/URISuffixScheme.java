/*
 * SchemeParser picks a constant by its name, so renaming one changes which configured text selects
 * it. Its first four share names with URISegmentScheme, but only FULL sits at the same position.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * What {@link RequestNameResolver} appends to a transaction name. The first four, when they select request values,
 * stand for a parameter, a header, a cookie and a session attribute (RequestNameResolver.collectValues);
 * PARAM_VALUE is the redirect rules' "the token is a request parameter" and appends nothing.
 */
public enum URISuffixScheme {
    FULL, SEGMENT_NUMBERS, FIRST_N_SEGMENTS, LAST_N_SEGMENTS, APPLICATION_NAME, MARK_AS_INTERNAL, SERVLET_PATH,
    QUERY_STRING, SERVLET_PATH_INFO, CHARACTER_SUBSTRING, CHARACTER_SUBTRACT, REGEX, MARK_AS_INTERNAL_REGEX, PARAM_VALUE
}
