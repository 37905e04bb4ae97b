/*
 * CLASS_METHOD_DEMARCATION is the only constant, so a config's type is either it or null.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * How an asynchronous transaction is demarcated.
 */
public enum AsyncTransactionConfigType {
    CLASS_METHOD_DEMARCATION
}
