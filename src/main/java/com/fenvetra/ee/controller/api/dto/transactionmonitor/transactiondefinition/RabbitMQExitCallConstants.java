/*
 * Lists four RabbitMQ backend identity properties as enum constants.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * The properties that identify a RabbitMQ backend.
 */
public enum RabbitMQExitCallConstants {
    HOST, PORT, ROUTING_KEY, EXCHANGE
}
