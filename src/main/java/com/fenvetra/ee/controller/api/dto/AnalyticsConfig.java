/*
 * Wraps one LogAnalyticsConfig, which stays null unless something outside this class sets it.
 */
package com.fenvetra.ee.controller.api.dto;

public class AnalyticsConfig {

    private LogAnalyticsConfig logAnalyticsConfig;

    public LogAnalyticsConfig getLogAnalyticsConfig() {
        return logAnalyticsConfig;
    }
}
