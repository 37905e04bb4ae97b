/*
 * Checked base of ControllerException and RestRequestParseException, so one catch can handle
 * failures on both the reply side and the request side.
 */
package com.fenvetra.ee.rest;

/**
 * A request to or from the controller could not be made or read.
 */
public class RestException extends Exception {

    public RestException(String message) {
        super(message);
    }

    public RestException(Throwable cause) {
        super(cause);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
