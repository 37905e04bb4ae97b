/*
 * Keeps the most recent XML string passed to store in a static field.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * Holds the transaction monitor's XML configuration in memory, when the agent keeps it there instead of in its
 * file (agent argument inMemoryConfigEnabled).
 */
public final class XmlConfigStore {

    /**
     * Volatile, so a string stored on one thread is seen by other threads; each store replaces the
     * last.
     */
    private static volatile String xml;

    private XmlConfigStore() {
    }

    public static void store(String configXml) {
        xml = configXml;
    }
}
