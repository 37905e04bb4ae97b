/*
 * Turns the compressed resolution data carried by a MachinesIPPortConfig back into a map keyed by
 * two levels of Long ids with NodeResolutionInfo arrays as values. The payload is decompressed
 * with CompressionUtil, read as one object through ObjectDecoderStream and cast to a Map. Each
 * checked failure becomes a RuntimeException carrying errorMessage, which the static block builds
 * once with a five-key XOR cycle.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.util.CompressedPayload;
import com.fenvetra.ee.util.CompressionUtil;
import com.fenvetra.ee.util.ObjectDecoderStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.DataFormatException;

public class ResolutionMapCodec {
    private static final String errorMessage;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        // Keys cycle 9, 109, 116, 79, 89 by i % 5; index 6 uses 109 since 6 % 5 is 1.
        for (int i = 0; length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        errorMessage = new String(chars).intern();
    }

    public static Map<Long, Map<Long, NodeResolutionInfo[]>> decodeResolutionMap(MachinesIPPortConfig machinesIPPortConfig){
        Map<Long, Map<Long, NodeResolutionInfo[]>> result = null;
        CompressedPayload compressedPayload = new CompressedPayload(machinesIPPortConfig.originalLength, machinesIPPortConfig.compressedLength,
                 machinesIPPortConfig.compressedResolutionInfo);
        try {
            byte[] bytes = CompressionUtil.decompress(compressedPayload);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectDecoderStream objectDecoderStream = new ObjectDecoderStream(byteArrayInputStream);

            try {
                // The cast is unchecked: a non-Map object throws ClassCastException, which none of
                // the catches below handle, and the map's keys and values are not checked here.
                result = (Map) objectDecoderStream.readObject();
            } finally {
                // Closed in finally so the stream is released even when readObject or the cast
                // throws.
                objectDecoderStream.close();
            }

        } catch ( DataFormatException e ) {
            // Each checked failure is wrapped with the same message, keeping the original
            // exception as the cause.
            throw new RuntimeException(errorMessage, e);
        } catch ( IOException e ) {
            throw new RuntimeException(errorMessage, e);
        } catch ( ClassNotFoundException e ) {
            throw new RuntimeException(errorMessage, e);
        }

        // Null only if the object read from the stream was itself null.
        return result;
    }
}
