/*
 * Keeps, in one synchronized static map, the path that each tracked WebSocket session or related
 * object was opened on. The attach methods store the path, describeObject reads it, handle forgets
 * one object and clear forgets all of them. Null objects and null paths are ignored rather than
 * stored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The WebSocket sessions the agent tracks: the path each session (and the objects it sends through) was opened on,
 * set when the session opens and dropped when it closes; a call through a tracked object is named by that path.
 */
public final class TrackedObjectHandler {

    /**
     * A WeakHashMap, so an object nothing else references drops out even if handle is never
     * called; keys are compared with equals and hashCode.
     */
    private static final Map<Object, String> paths = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    private TrackedObjectHandler() {
    }

    /** The session was opened on this path. */
    public static void attachPath(Object session, String path) {
        // Both must be non-null; attaching the same object again replaces its earlier path.
        if (session != null && path != null) {
            paths.put(session, path);
        }
    }

    /** An object the session works through (its remote end) stands for the same path. */
    public static void attachPathToRelated(Object related, String path) {
        attachPath(related, path);
    }

    /** The path the object was opened on, or null when it is not tracked. */
    public static String describeObject(Object object) {
        // A null object gives null without touching the map.
        return object != null ? paths.get(object) : null;
    }

    /** The session closed: it is no longer tracked. */
    public static void handle(Object session) {
        if (session != null) {
            paths.remove(session);
        }
    }

    /** Forgets every tracked session (the agent was switched off). */
    public static void clear() {
        paths.clear();
    }
}
