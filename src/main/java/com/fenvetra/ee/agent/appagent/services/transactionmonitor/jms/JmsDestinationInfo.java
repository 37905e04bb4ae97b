/*
 * Carries what one JMS exit call learned about its provider and destination. It is filled through
 * setters after construction and read back when the call is reported. The detail string and the
 * destination name are the same field, so setting the name also sets the detail. The type stays
 * UNKNOWN until a setter changes it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * The record of one JMS send or receive: the provider (vendor) and the destination, from which the backend is named.
 */
public class JmsDestinationInfo extends TransactionRecord {
    /**
     * Read back through getVendor; there is no getter under its own name.
     */
    private String providerName;
    private String destinationName;
    private MessageDestinationType destinationType = MessageDestinationType.UNKNOWN;

    /**
     * The record is tied to the monitor that handles the call through the superclass; the provider
     * and destination names stay null until they are set.
     */
    public JmsDestinationInfo(AbstractExitCallMonitor monitor) {
        super(monitor);
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /** The JMS provider's name. */
    public String getVendor() {
        return providerName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationType(MessageDestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    /** The detail of the exit call: the destination's name, null until it was resolved. */
    public String getDetailString() {
        return destinationName;
    }
}
