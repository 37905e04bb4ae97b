/*
 * PropertyTypeNames maps each constant except OBJECT and UNDEFINED to its own accessor name part.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * The type of a message property.
 */
public enum JMSPropertyType {
    BOOLEAN, BYTE, CHARACTER, SHORT, INT, LONG,
    FLOAT, DOUBLE, STRING, OBJECT, UNDEFINED
}
