/*
 * Takes snapshots of three JVM sources into new collections that callers may change freely.
 */
package com.fenvetra.ee.agent.util;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The JVM's system properties, its -D arguments and the process environment, as the node reports them.
 */
public final class SystemInfoUtils {

    private SystemInfoUtils() {
    }

    /** The JVM arguments that set system properties. */
    public static String[] getSystemPropertyArguments() {
        // Reads only the arguments the JVM itself received, as the runtime bean lists them, and
        // keeps those starting with -D. A -Dname=value argument is kept whole, not split, and
        // arguments to main are not in this list.
        List<String> result = new ArrayList<String>();
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("-D")) {
                result.add(argument);
            }
        }
        return result.toArray(new String[0]);
    }

    public static Map<String, String> getSystemProperties() {
        Map<String, String> result = new HashMap<String, String>();
        Properties properties = System.getProperties();
        // stringPropertyNames skips entries whose key or value is not a String and includes
        // defaults, so the result holds only string pairs.
        for (String name : properties.stringPropertyNames()) {
            result.put(name, properties.getProperty(name));
        }
        return result;
    }

    public static Map<String, String> getEnvironmentVariables() {
        return new HashMap<String, String>(System.getenv());
    }
}
