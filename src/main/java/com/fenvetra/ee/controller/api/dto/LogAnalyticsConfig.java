/*
 * Wraps the LogAppenderConfig array, one entry per framework key; it is null when unset.
 */
package com.fenvetra.ee.controller.api.dto;

public class LogAnalyticsConfig {

    private LogAppenderConfig[] logAppenderConfigs;

    public LogAppenderConfig[] getLogAppenderConfigs() {
        return logAppenderConfigs;
    }
}
