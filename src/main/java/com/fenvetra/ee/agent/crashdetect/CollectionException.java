/*
 * Checked exception that always carries the cause of the failed upload.
 */
package com.fenvetra.ee.agent.crashdetect;

/**
 * Raised when crash files could not be sent to the controller.
 */
public class CollectionException extends Exception {

    public CollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
