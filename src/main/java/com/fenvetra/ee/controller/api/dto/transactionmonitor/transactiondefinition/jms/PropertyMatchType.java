/*
 * The three ParameterMatchType checks plus UNDEFINED, held by MessagePropertyMatchData.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * How a message property is checked.
 */
public enum PropertyMatchType {
    CHECK_FOR_EXISTENCE, CHECK_FOR_NON_EXISTENCE, COMPARE_VALUE, UNDEFINED
}
