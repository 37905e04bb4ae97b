/*
 * Holds a shared set of configs and, through isSensitive, tests a name only against the configs of
 * the requested Type, using a full-string match. scrubMap rewrites matching map values in place.
 * scrubArray rewrites matching argument strings in place, keeping the prefix, the name and the '='
 * and masking the rest. Both change the caller's own data rather than returning copies.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Map;
import java.util.Set;

/**
 * Hides the values of system properties and environment variables whose names match a sensitive-data pattern of
 * their kind, before the node reports them.
 */
public class SensitiveDataScrubber {

    private final Set<SensitiveDataConfig> configs;
    private final AgentLogger logger;

    public SensitiveDataScrubber(Set<SensitiveDataConfig> configs, AgentLogger logger) {
        this.configs = configs;
        this.logger = logger;
    }

    public void scrubMap(Map<String, String> values, SensitiveDataConfig.Type type) {
        // Values are replaced through Map.Entry.setValue during iteration, so the map must support
        // setValue; keys are never changed.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (isSensitive(entry.getKey(), type)) {
                entry.setValue(SensitiveDataConfig.MASK);
            }
        }
    }

    /** Hides the values of arguments of the form prefix + name + '=' + value whose name is sensitive. */
    public void scrubArray(String[] arguments, SensitiveDataConfig.Type type, String prefix) {
        for (int i = 0; i < arguments.length; i++) {
            String argument = arguments[i];
            // Only the first '=' splits name from value, so in -Da=b=c the name is a.
            int equals = argument.indexOf('=');
            // The test equals > prefix.length() demands a non-empty name and also rules out
            // arguments with no '=' at all, where indexOf gives -1. Example with prefix -D: for
            // -Dpass=secret, equals is 6 and the name is pass. If pass is sensitive, the argument
            // becomes -Dpass=****.
            if (argument.startsWith(prefix) && equals > prefix.length()
                    && isSensitive(argument.substring(prefix.length(), equals), type)) {
                arguments[i] = argument.substring(0, equals + 1) + SensitiveDataConfig.MASK;
            }
        }
    }

    private boolean isSensitive(String name, SensitiveDataConfig.Type type) {
        // A null set, like an empty one, treats every name as not sensitive.
        if (configs == null) {
            return false;
        }
        for (SensitiveDataConfig config : configs) {
            // matches() needs the whole name to match, unlike the find-anywhere replaceAll in
            // Scrubber; the first config that matches ends the search.
            if (config.getType() == type && config.getPattern().matcher(name).matches()) {
                // The guard skips building the message when debug is off; only the name is logged,
                // never the value.
                if (logger.isDebugEnabled()) {
                    logger.debug("hiding the value of " + name);
                }
                return true;
            }
        }
        return false;
    }
}
