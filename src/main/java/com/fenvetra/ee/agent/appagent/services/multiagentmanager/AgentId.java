/*
 * Stores the seven fields as one string array, in constructor order. toString joins them with
 * slashes and parse splits them back, and equality and hashing both go through that text.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Identifies an agent run by the multi-agent manager: its application, tier and node, its controller, and the
 * interceptors it uses. Its text form ({@link #toString()}) is read back by {@link #parse(String)}.
 */
public class AgentId {

    private static final String SEPARATOR = "/";

    private final String[] parts;

    public AgentId(String applicationName, String componentName, String nodeName, String controllerHost,
                   int controllerPort, String entryInterceptor, String exitInterceptor) {
        // The port is kept as its decimal text.
        this(new String[] {applicationName, componentName, nodeName, controllerHost, String.valueOf(controllerPort),
                entryInterceptor, exitInterceptor});
    }

    private AgentId(String[] parts) {
        this.parts = parts;
    }

    public static AgentId parse(String text) {
        // The -1 limit keeps trailing empty parts, so App/T/N/h/8090// still counts as seven
        // parts.
        String[] parts = text.split(SEPARATOR, -1);
        if (parts.length != 7) {
            throw new IllegalArgumentException("not an agent id: " + text);
        }
        for (int i = 0; i < parts.length; i++) {
            // toString writes a null part as the text null, so parse turns that text back into
            // null.
            if (parts[i].equals("null")) {
                parts[i] = null;
            }
        }
        return new AgentId(parts);
    }

    public boolean equals(Object o) {
        // Two ids are equal when their texts match; hashCode uses the same text, so the two always
        // agree.
        return o instanceof AgentId && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append(SEPARATOR);
            }
            text.append(parts[i]);
        }
        return text.toString();
    }
}
