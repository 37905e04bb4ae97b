/*
 * Lists four HTTP backend identity properties as enum constants.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * The properties that identify an HTTP backend.
 */
public enum HTTPExitCallConstants {
    HOST, PORT, URI, QUERY_STRING
}
