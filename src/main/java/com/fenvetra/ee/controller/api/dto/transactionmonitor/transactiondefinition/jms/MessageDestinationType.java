/*
 * Three constants, held by DestinationMatchData in its destinationType field.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * The kind of a message destination.
 */
public enum MessageDestinationType {
    QUEUE, TOPIC, UNKNOWN
}
