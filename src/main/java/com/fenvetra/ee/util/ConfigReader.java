/*
 * Wraps a property map, which may be null, and reads strings, ints and booleans from it. Every
 * typed read goes through getString, so a set value is logged at debug on each read.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Map;

/** Typed reads of a service's configuration properties, each with its default; set values are logged. */
public class ConfigReader {
    private final Map<String, String> properties;

    public ConfigReader(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getString(String key, String defaultValue, AgentLogger logger) {
        String value = properties == null ? null : properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(key + " = " + value);
        }
        return value;
    }

    public int getInt(String key, int defaultValue, AgentLogger logger) {
        // null, not the default, goes to getString, so an unset key reaches parseInt as null and
        // the int default applies there.
        return StringUtils.parseInt(getString(key, null, logger), defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue, AgentLogger logger) {
        return StringUtils.parseBoolean(getString(key, null, logger), defaultValue);
    }
}
