/*
 * Holds the destination read from a JMS message as a mutable triple of kind, display name and
 * destination name. setDestination fills all three and returns the same object so calls can be
 * chained. clear puts it back to the unknown kind with both names null, so one instance can be
 * reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * The destination a JMS message was sent to: queue or topic, its name, and the name it is shown under
 * (prefixed with the application's class when the message came through one).
 */
public class DestinationInfo {
    /** No destination could be read. */
    public static final DestinationInfo EMPTY = new DestinationInfo();

    /**
     * Starts as UNKNOWN, the same value clear restores, so a fresh instance and a cleared one read
     * alike.
     */
    private MessageDestinationType destinationType = MessageDestinationType.UNKNOWN;
    private String name;
    private String destinationName;

    public DestinationInfo setDestination(MessageDestinationType type, String name, String destinationName) {
        this.destinationType = type;
        this.name = name;
        this.destinationName = destinationName;
        return this;
    }

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public String getDestinationName() {
        return destinationName;
    }

    /** The name the destination is shown under. */
    public String getName() {
        return name;
    }

    public void clear() {
        destinationType = MessageDestinationType.UNKNOWN;
        name = null;
        destinationName = null;
    }
}
