/*
 * readPatterns ignores root and always returns a new, empty HashSet. A Scrubber built on it is
 * therefore inactive and a SensitiveDataScrubber hides nothing, unless configs are added to the
 * returned set.
 */
package com.fenvetra.ee.agent.util.scrub;

import org.w3c.dom.Element;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the sensitive-data patterns of the agent's XML configuration. The names of that section are hidden in this
 * build, so no pattern is found in any file and the set is empty: nothing is scrubbed unless a pattern is given in
 * code.
 */
public final class SecretScrubber {

    private SecretScrubber() {
    }

    public static Set<SensitiveDataConfig> readPatterns(Element root) {
        return new HashSet<SensitiveDataConfig>();
    }
}
