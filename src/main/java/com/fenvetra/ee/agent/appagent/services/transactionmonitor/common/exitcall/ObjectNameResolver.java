/*
 * Static side table linking objects to correlation headers. attach stores a header for an object
 * and resolveName reads it back, so a header can travel with an object from the exit call that
 * hands it on to the code that receives it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

/**
 * The correlation headers that ride on the objects a custom exit call hands on (a message, a task) to the method
 * that receives them, kept for as long as the object lives.
 */
public final class ObjectNameResolver {

    /**
     * The map compares keys by identity: two equal but distinct objects keep separate headers, and
     * matching does not depend on the objects' equals.
     */
    private static final ConcurrentReferenceHashMap<Object, String> headers =
            new ConcurrentReferenceHashMap<Object, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    private ObjectNameResolver() {
    }

    public static void attach(Object carrier, String header) {
        // A null carrier or null header is ignored; attaching again to the same object replaces
        // its earlier header.
        if (carrier != null && header != null) {
            headers.put(carrier, header);
        }
    }

    /** The header attached to the object, or null. */
    public static String resolveName(Object carrier) {
        return carrier == null ? null : headers.get(carrier);
    }
}
