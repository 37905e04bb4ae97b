/*
 * Maps a server name to a regular expression that must match the whole main class name.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Application servers recognised by the class the JVM was started with.
 */
enum AppServerTypeBasedOnMainClass {

    /**
     * "org.jboss.Main" matches; "com.org.jboss.X" does not, because matches tests the whole
     * string.
     */
    JBOSS("JBoss", "org\\.jboss\\..*");

    private final String name;
    private final String mainClassPattern;

    AppServerTypeBasedOnMainClass(String name, String mainClassPattern) {
        this.name = name;
        this.mainClassPattern = mainClassPattern;
    }

    String getName() {
        return name;
    }

    String getMainClassPattern() {
        return mainClassPattern;
    }

    /**
     * The first type in declaration order whose pattern matches; null for a null or unmatched
     * name.
     */
    static AppServerTypeBasedOnMainClass forMainClass(String className) {
        if (className != null) {
            for (AppServerTypeBasedOnMainClass type : values()) {
                if (className.matches(type.mainClassPattern)) {
                    return type;
                }
            }
        }
        return null;
    }
}
