package com.fenvetra.ee.controller.api.dto;

/**
 * How the log lines of an application's appenders are laid out, for the analytics that read them.
 */
public interface ILogAppenderConfig {

    /** @return the layout pattern of the appender of that name, null when it has none */
    String getPatternForAppender(String appenderName);
}
