/*
 * Collects the compiled patterns of the LOGS-type configs once, at construction, and scrub then
 * applies each in turn to a text, replacing every match with the shared mask. Configs of other
 * types are ignored, and a null set gives no patterns.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Hides, in the text of log messages, whatever matches a sensitive-data pattern for logs.
 */
public class Scrubber {

    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public Scrubber(Set<SensitiveDataConfig> configs, AgentLogger logger) {
        if (configs != null) {
            for (SensitiveDataConfig config : configs) {
                if (config.getType() == SensitiveDataConfig.Type.LOGS) {
                    patterns.add(config.getPattern());
                }
            }
        }
        logger.info(patterns.size() + " log scrubbing patterns");
    }

    /**
     * Callers can test this first to skip scrub when no LOGS pattern was given.
     */
    public boolean isActive() {
        return !patterns.isEmpty();
    }

    public String scrub(String text) {
        String result = text;
        // Patterns run in the set's iteration order, each on the last one's output. For example, a
        // pattern password=\S+ turns "password=abc x" into "**** x". With no patterns, text comes
        // back unchanged.
        for (Pattern pattern : patterns) {
            result = pattern.matcher(result).replaceAll(SensitiveDataConfig.MASK);
        }
        return result;
    }
}
