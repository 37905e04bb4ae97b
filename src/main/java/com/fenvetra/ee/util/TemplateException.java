/*
 * A checked exception carrying only a message.
 */
package com.fenvetra.ee.util;

/** A template that names a field the data does not have. */
public class TemplateException extends Exception {
    private static final long serialVersionUID = 1L;

    public TemplateException(String message) {
        super(message);
    }
}
