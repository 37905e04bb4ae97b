/*
 * Thrown by BaseRequest's reply constructor for an empty reply or one that fails to parse, with
 * the parse failure as its cause.
 */
package com.fenvetra.ee.rest;

/**
 * The controller's reply could not be read.
 */
public class ControllerException extends RestException {

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(Throwable cause) {
        super(cause);
    }

    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
