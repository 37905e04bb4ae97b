/*
 * Holds a named memory usage entry made of an attribute map and start and end times, and renders
 * it for logging as a single bracketed line.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Map;

public class MemoryUsageRecord {
    private static final String[] strings = {decodeString("".toCharArray()),decodeString("".toCharArray()),decodeString("".toCharArray()),decodeString("".toCharArray()),decodeString("".toCharArray()),decodeString("".toCharArray())};
    /**
     * Package-private and non-final, so other classes in this package can change these fields
     * after construction.
     */
    String name;
    Map<String, String> attributes;
    long startTime;
    long endTime;

    public MemoryUsageRecord(String name, Map<String, String> attributes, long startTime, long endTime) {
        // Only name is checked; attributes may be null, and the two times are never compared, so
        // endTime may come before startTime.
        if (name == null) throw new IllegalArgumentException(strings[0]);
        this.name = name;
        // Stored by reference, so later changes to the caller's map show up here and in toString.
        this.attributes = attributes;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // The name is wrapped in single quotes, and the attribute map prints through its own
        // toString, or as null when it is null.
        StringBuilder sb = new StringBuilder();
        sb.append(strings[5]);
        sb.append(strings[3]).append(name).append('\'');
        sb.append(strings[1]).append(attributes);
        sb.append(strings[4]).append(startTime);
        sb.append(strings[2]).append(endTime);
        sb.append(']');
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * XORs each character in place with an operand that cycles every five positions and returns
     * the interned string.
     */
    private static String decodeString(char[] obfchars)
    {
        for (int i = 0, len = obfchars.length; i < len; i++)  {
            switch (i % 5) {
            case 0: obfchars[i] = (char) (obfchars[i] ^ 73); break;
            case 1: obfchars[i] = (char) (obfchars[i] ^ 21); break;
            case 2: obfchars[i] = (char) (obfchars[i] ^ 50); break;
            case 3: obfchars[i] = (char) (obfchars[i] ^ 46); break;
            default: obfchars[i] = (char) (obfchars[i] ^ 70); break;
            }
        }
        return (new String(obfchars)).intern();
    }
}
