/*
 * Holder passed to CompressionUtil.decompress, which reads only the first compressedLength bytes
 * of data and sizes its output to originalLength. The array is kept as given, not copied.
 */
package com.fenvetra.ee.util;

/** Deflate-compressed bytes with their length before and after compression. */
public class CompressedPayload {
    private final int originalLength;
    private final int compressedLength;
    private final byte[] data;

    public CompressedPayload(int originalLength, int compressedLength, byte[] data) {
        this.originalLength = originalLength;
        this.compressedLength = compressedLength;
        this.data = data;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public byte[] getData() {
        return data;
    }
}
