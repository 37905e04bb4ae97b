package com.fenvetra.ee.controller.api.dto;

public class LogAnalyticsConfig {

    private Object logAppenderConfigs;

    public Object getLogAppenderConfigs() {
        return logAppenderConfigs;
    }
}
