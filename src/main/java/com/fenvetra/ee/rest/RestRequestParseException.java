/*
 * Thrown by BaseRequest.parseRequest when a received body cannot be read or parsed, wrapping the
 * cause.
 */
package com.fenvetra.ee.rest;

/**
 * A request that reached the controller side could not be read.
 */
public class RestRequestParseException extends RestException {

    public RestRequestParseException(String message) {
        super(message);
    }

    public RestRequestParseException(Throwable cause) {
        super(cause);
    }
}
