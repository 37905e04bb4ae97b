/*
 * Parses the setting that chooses which predefined POJO framework definitions apply.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

/** Which frameworks' predefined POJO entry points are used: all that the registry holds, or none. */
public enum POJOFramework {
    ALL, NONE;

    /** The names of the registry's definitions the setting stands for. */
    public String getValue() {
        // The constant's own name, for example "ALL".
        return name();
    }

    /** The setting of the given name (case ignored), or null. */
    public static POJOFramework getEnumValue(String value) {
        if (value != null) {
            for (POJOFramework framework : values()) {
                // Trimmed and case-insensitive: " none " gives NONE, and an unknown or null value
                // gives null.
                if (framework.name().equalsIgnoreCase(value.trim())) {
                    return framework;
                }
            }
        }
        return null;
    }
}
