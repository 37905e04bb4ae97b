/*
 * Three body kinds. MessageContentMatchData holds one of them as its messageMatchType.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * The kind of a message body.
 */
public enum MessageType {
    TEXT, MAP, OBJECT
}
