package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The keyspace each Cassandra Thrift client works in, as its set_keyspace call chose it (CassandraKeyspaceInterceptor):
 * the exit calls made through the client name it. A client that is collected is forgotten.
 */
final class ValueFormatter {

    private static final Map<Object, String> keySpaces = new WeakHashMap<Object, String>();

    private ValueFormatter() {
    }

    static void setKeySpace(Object client, String keySpace) {
        synchronized (keySpaces) {
            keySpaces.put(client, keySpace);
        }
    }

    /** The client's keyspace, or null if it never chose one. */
    static String readKeySpace(Object client) {
        if (client == null) {
            return null;
        }
        synchronized (keySpaces) {
            return keySpaces.get(client);
        }
    }

    /** The client's keyspace as an exit call property, or "" if it never chose one. */
    static String format(Object client) {
        String keySpace = readKeySpace(client);
        return keySpace == null ? "" : keySpace;
    }
}
