/*
 * A checked exception with a message and an optional cause. It is package-private, so only this
 * package can throw or catch it by type.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * A management command of a command file could not be applied.
 */
class ConfigApplyException extends Exception {

    ConfigApplyException(String message) {
        super(message);
    }

    ConfigApplyException(String message, Throwable cause) {
        super(message, cause);
    }
}
