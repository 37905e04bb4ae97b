/*
 * The payload's toString is the configuration text, so the event prints as "AgentDebugConfigEvent
 * name [text]".
 */
package com.fenvetra.ee.agent.debug.nonboot.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;

/**
 * The configuration the node received from the controller.
 */
public class AgentDebugConfigEvent extends AgentDebugEvent {

    public AgentDebugConfigEvent(String name, ConfigurationNotificationPayload payload) {
        super(name, payload);
    }
}
