/*
 * A read-only pair with no setters. The type field can hold QUEUE, TOPIC or UNKNOWN, and the name
 * test is a full StringMatch, so its match type, pattern and inverse flag all apply.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * The destination part of a message match rule: the kind of destination and a match on its name.
 */
public class DestinationMatchData {

    private MessageDestinationType destinationType;
    private StringMatch destinationNameData;

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public StringMatch getDestinationNameData() {
        return destinationNameData;
    }
}
