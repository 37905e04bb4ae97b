/*
 * Parses a list of text=replacement pairs once, then applies every pair to each line it is given,
 * in the order the pairs were listed.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces text in the agent configuration XML file: the substitution is a comma-separated list of
 * {@code text=replacement}.
 */
public class XmlConfigEditor implements XmlEditor {

    private final Map<String, String> replacements = new LinkedHashMap<String, String>();

    /**
     * Splits only at the first '=', so a replacement may itself contain '='; a pair with no '=' or
     * with nothing before it is rejected, and a repeated text keeps its first position but takes
     * the last replacement.
     */
    public XmlConfigEditor(String substitution) {
        for (String pair : substitution.split(",")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                throw new IllegalArgumentException("not text=replacement: " + pair);
            }
            replacements.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
    }

    /**
     * Each replacement runs on the output of the previous ones, so "a=b,b=c" turns "a" into "c".
     */
    public String editLine(String line) {
        String edited = line;
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            edited = edited.replace(replacement.getKey(), replacement.getValue());
        }
        return edited;
    }
}
