/*
 * Answers pattern lookups from an array of name-value pairs, under a framework key.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * The layout patterns of the appenders of one logging framework, as the controller sends them.
 */
public class LogAppenderConfig implements ILogAppenderConfig {

    private String key;
    private NameValuePair[] appenderPatterns;

    public String getKey() {
        return key;
    }

    public String getPatternForAppender(String appenderName) {
        // Builds a new map on every call. A null array gives null, and a repeated name gives its
        // last pattern.
        return NameValuePair.convertNameValuePairsToMap(appenderPatterns).get(appenderName);
    }
}
