package com.fenvetra.ee.agent.util;

/**
 * The marker an entry interceptor's begin callback returns to its end callback, one bit for each thing the end
 * must undo or complete: 1 the caller trace entry is captured, 2 a transaction boundary became active, 4 an end
 * point matched (its exit is recorded), 8 the transaction state is to be cleared.
 */
public final class ReturnValueUtil {

    private ReturnValueUtil() {
    }

    public static Byte toMarker(boolean boundaryActive, boolean cleared, boolean endpointMatched,
                                boolean capturingEntry) {
        int marker = (capturingEntry ? 1 : 0) | (boundaryActive ? 2 : 0) | (endpointMatched ? 4 : 0)
                | (cleared ? 8 : 0);
        return Byte.valueOf((byte) marker);
    }
}
