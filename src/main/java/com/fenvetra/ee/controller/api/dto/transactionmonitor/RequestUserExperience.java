/*
 * Lists five outcomes of a request as its user sees them, from normal to error.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * How a request went, from the user's side.
 */
public enum RequestUserExperience {
    NORMAL, SLOW, VERY_SLOW, STALL, ERROR
}
