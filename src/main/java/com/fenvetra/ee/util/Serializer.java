/*
 * Turns one object into a self-contained serialized byte array that carries its own stream header.
 */
package com.fenvetra.ee.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/** Java serialization of values into bytes, read back by {@link ObjectDecoderStream}. */
public class Serializer {
    public byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(value);
        } finally {
            // Closing flushes the buffered object data into the byte array before it is copied
            // out.
            out.close();
        }
        return bytes.toByteArray();
    }
}
