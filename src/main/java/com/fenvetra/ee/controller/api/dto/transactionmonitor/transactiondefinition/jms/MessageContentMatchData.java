/*
 * Read-only, with no setters. A text body is tested with one StringMatch, while map body entries
 * reuse MessagePropertyMatchData, so each entry test carries its own name, type and match type.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * The body part of a message match rule: the kind of message, a match on a text body, matches on map entries.
 */
public class MessageContentMatchData {

    private MessageType messageMatchType;
    private StringMatch textMessageMatchData;
    /**
     * Returned as held, so null and empty arrays stay distinct to a reader.
     */
    private MessagePropertyMatchData[] mapMessageMatchData;

    public MessageType getMessageMatchType() {
        return messageMatchType;
    }

    public StringMatch getTextMessageMatchData() {
        return textMessageMatchData;
    }

    public MessagePropertyMatchData[] getMapMessageMatchData() {
        return mapMessageMatchData;
    }
}
