/*
 * Lists six database backend identity properties as enum constants.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * The properties that identify a database backend.
 */
public enum JDBCExitCallConstants {
    HOST, PORT, SCHEMA, URL, VENDOR, MAJOR_VERSION
}
