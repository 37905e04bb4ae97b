/*
 * Packs four booleans into the low bits of one Byte.
 */
package com.fenvetra.ee.agent.util;

/**
 * The marker an entry interceptor's begin callback returns to its end callback, one bit for each thing the end
 * must undo or complete, as AbstractEntryPointInterceptor.processExit reads them: 1 the begin made the caller trace
 * entry (its exit calls are reported), 2 the begin started the transaction (the end finishes it), 4 a service end
 * point boundary is active (its exit is recorded), 8 the transaction state is to be cleared.
 */
public final class ReturnValueUtil {

    private ReturnValueUtil() {
    }

    public static Byte toMarker(boolean boundaryActive, boolean cleared, boolean endpointMatched,
                                boolean capturingEntry) {
        // The bit values follow the parameters, not their order in the signature: endpointMatched
        // 1, capturingEntry 2, boundaryActive 4, cleared 8. Example: boundaryActive and
        // endpointMatched true with the others false give 4|1 = 5. All true give 15, which fits a
        // byte.
        int marker = (endpointMatched ? 1 : 0) | (capturingEntry ? 2 : 0) | (boundaryActive ? 4 : 0)
                | (cleared ? 8 : 0);
        return Byte.valueOf((byte) marker);
    }
}
