/*
 * Holds the configuration text and returns it unchanged from toString, so events print the whole
 * text; null text returns null.
 */
package com.fenvetra.ee.agent.debug.events;

/**
 * The configuration the node received, as its text.
 */
public class ConfigurationNotificationPayload {

    private final String configuration;

    public ConfigurationNotificationPayload(String configuration) {
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return configuration;
    }
}
