/*
 * Argument to BaseRequest.getElementMap, which returns every value as a String.
 */
package com.fenvetra.ee.rest;

/**
 * The type the values of a request's entries are read as.
 */
public enum RESTArgumentType {
    STRING
}
