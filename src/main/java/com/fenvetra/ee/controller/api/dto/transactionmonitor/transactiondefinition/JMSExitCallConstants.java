/*
 * Lists six message destination identity properties as enum constants.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * The properties that identify a message destination backend.
 */
public enum JMSExitCallConstants {
    DESTINATION_NAME, DESTINATION_TYPE, HOST, PORT, VENDOR, MAJOR_VERSION
}
