/*
 * Compares the name against every constant in declaration order and returns the first match; the
 * class has no instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * Reads the suffix scheme of a naming or redirect rule's properties. The scheme is named by its constant's name
 * (any case, '-' for '_'); a name that is none of them appends nothing, like PARAM_VALUE.
 */
public final class SchemeParser {

    private SchemeParser() {
    }

    public static URISuffixScheme parse(String name) {
        if (name != null) {
            // Trimming and replacing dashes turn " last-n-segments " into last_n_segments, which
            // equals LAST_N_SEGMENTS ignoring case.
            String key = name.trim().replace('-', '_');
            for (URISuffixScheme scheme : URISuffixScheme.values()) {
                if (scheme.name().equalsIgnoreCase(key)) {
                    return scheme;
                }
            }
        }
        return URISuffixScheme.PARAM_VALUE;
    }
}
