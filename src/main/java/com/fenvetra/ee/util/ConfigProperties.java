/*
 * Reads JVM system properties, answering null or empty names with null. Typed variants fall back
 * to a default when the property is unset, and the class also resolves the local host name.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.string.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The agent's settings given as JVM system properties. */
public final class ConfigProperties {
    private ConfigProperties() {
    }

    /** The property's value; null when it is not set (or the name is empty: no property has that name). */
    public static String getProperty(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        return System.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    public static int getInt(String name, int defaultValue) {
        // An unset property reaches StringUtils.parseInt as null, together with the default.
        return StringUtils.parseInt(getProperty(name), defaultValue);
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return StringUtils.parseBoolean(getProperty(name), defaultValue);
    }

    /** This machine's host name, or "localhost" when it can't be resolved. */
    public static String getHostName() {
        try {
            // getLocalHost throws UnknownHostException when the host name cannot be resolved, and
            // the fallback spares callers from handling it.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
