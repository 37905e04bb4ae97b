/*
 * Inflates a CompressedPayload into an array of exactly its original length.
 */
package com.fenvetra.ee.util;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Inflates deflate-compressed payloads. */
public final class CompressionUtil {
    private CompressionUtil() {
    }

    public static byte[] decompress(CompressedPayload payload) throws DataFormatException, IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(payload.getData(), 0, payload.getCompressedLength());
            byte[] result = new byte[payload.getOriginalLength()];
            int done = 0;
            // inflate can return fewer bytes than asked, hence the loop. A zero return while the
            // stream is finished or needs input means the data ended early, and that throws rather
            // than looping forever. An originalLength of 0 returns an empty array.
            while (done < result.length) {
                int n = inflater.inflate(result, done, result.length - done);
                if (n == 0 && (inflater.finished() || inflater.needsInput())) {
                    throw new IOException("compressed data ended after " + done + " of " + result.length + " bytes");
                }
                done += n;
            }
            return result;
        } finally {
            // end frees the inflater's native memory, even when inflation fails.
            inflater.end();
        }
    }
}
