/*
 * Immutable snapshot of a CollectionEntry plus a measured deep size, taken when the record is
 * made, so later samples of the entry do not change it. toProperties feeds the published event and
 * toString the event text and log.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A growing collection as it is reported: its class, its size when first seen and now, its deep size in bytes
 * (-1 when not measured), and when it was first seen.
 */
public class CollectionRecord {

    private final String className;
    private final int initialSize;
    private final int size;
    private final long deepSize;
    private final long firstSeen;

    /**
     * Copies the entry's values at once; the entry's live size may move on afterwards.
     */
    CollectionRecord(CollectionEntry entry, long deepSize) {
        this.className = entry.getClassName();
        this.initialSize = entry.getInitialSize();
        this.size = entry.getSize();
        this.deepSize = deepSize;
        this.firstSeen = entry.getFirstSeen();
    }

    public String getClassName() {
        return className;
    }

    public int getSize() {
        return size;
    }

    public long getDeepSize() {
        return deepSize;
    }

    /** The record as event properties. */
    public Map<String, String> toProperties() {
        // All values become decimal strings; an unmeasured deep size stays "-1".
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("className", className);
        properties.put("initialSize", String.valueOf(initialSize));
        properties.put("size", String.valueOf(size));
        properties.put("deepSize", String.valueOf(deepSize));
        properties.put("firstSeen", String.valueOf(firstSeen));
        return properties;
    }

    public String toString() {
        // E.g. java.util.HashMap, 10, 250 and 40960 give "java.util.HashMap grew from 10 to 250
        // elements (40960 bytes)"; with -1 the bytes part is left out.
        return className + " grew from " + initialSize + " to " + size + " elements"
                + (deepSize >= 0 ? " (" + deepSize + " bytes)" : "");
    }
}
