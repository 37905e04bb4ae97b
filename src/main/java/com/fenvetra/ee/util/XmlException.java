/*
 * A checked exception with a message and an optional cause; XmlUtil.parseValidated uses the file
 * path as the message.
 */
package com.fenvetra.ee.util;

/** An XML document that could not be read, validated or written. */
public class XmlException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlException(String message) {
        super(message);
    }

    public XmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
