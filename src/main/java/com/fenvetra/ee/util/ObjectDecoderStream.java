/*
 * Reads Java-serialized objects from the wrapped stream; the constructor already reads the
 * serialization stream header.
 */
package com.fenvetra.ee.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads Java-serialized objects sent by the controller. */
public class ObjectDecoderStream extends ObjectInputStream {
    public ObjectDecoderStream(InputStream in) throws IOException {
        super(in);
    }
}
