package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * The correlation ids of names (transaction names, naming rules, correlation strings): the CRC-32 of the name,
 * computed once and kept.
 */
public class CorrelationCache {

    private static final int MAX_ENTRIES = 10000;

    private final ConcurrentHashMap<String, Long> ids = new ConcurrentHashMap<String, Long>();

    /** The id of the name, or null for no name. */
    public Long lookup(String name) {
        if (name == null) {
            return null;
        }
        Long id = ids.get(name);
        if (id == null) {
            CRC32 crc = new CRC32();
            crc.update(name.getBytes(StandardCharsets.UTF_8));
            id = Long.valueOf(crc.getValue());
            if (ids.size() < MAX_ENTRIES) {
                ids.put(name, id);
            }
        }
        return id;
    }
}
