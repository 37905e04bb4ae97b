/*
 * Turns each configuration poll's response into enabling or disabling the controller's periodic
 * field read.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.EntryInterceptor;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;

/**
 * Takes part in the configuration poll for the object monitor's controller: the monitor asks for nothing
 * special; when the controller stops the agent, the controller's field reads stop with it, and start again when the
 * agent is enabled.
 */
public class ConfigDataListener implements ConfigListener {

    private final EntryInterceptor controller;

    public ConfigDataListener(EntryInterceptor controller) {
        this.controller = controller;
    }

    /** The object monitor adds nothing to the poll request. */
    public void applyRequestOptions(ConfigChangeEvent request) {
    }

    public void updateRules(ConfigChangeEvent response) {
        // The read runs only while data reporting is on and the monitor switch is set; since
        // enable() and disable() are both idempotent, getting the same answer on every poll
        // changes nothing.
        if (!response.isStopReportingData() && ObjectMonitorConfig.isEnabled()) {
            controller.enable();
        } else {
            controller.disable();
        }
    }
}
