/*
 * Reads configuration values from a string map or a Properties object, falling back to defaults,
 * and parses integers with a logged fallback on bad input. It also prepares directories with fixed
 * permissions. The int readers call the string readers with a null default and ignoreDefaultValue
 * set to true. They therefore see the raw value and apply their own default when it is missing or
 * empty. The static block sets up the logger and message table before any method can log.
 */
package com.appdynamics.ee.agent.proxy;

import org.apache.log4j.Logger;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class ConfigUtils {

    static final Logger logger;

    private static final String[] strings;

    // The string table and the logger name are stored masked and decoded at class load.
    static {
        strings = new String[]{decode(toMaskedChars("")), decode(toMaskedChars(""))};
        logger = Logger.getLogger(decode(toMaskedChars("")));
    }

    /**
     * A null map yields defaultValue. Otherwise, when ignoreDefaultValue is true, the raw lookup
     * is returned even if it is null. For example, a missing key with default "x" gives null when
     * the flag is true and "x" when it is false.
     */
    public static String getConfigValue(Map<String, String> agentContext, String key, String defaultValue, boolean ignoreDefaultValue) {
        if (agentContext == null) {
            return defaultValue;
        }
        String s = agentContext.get(key);
        if (s != null || ignoreDefaultValue) {
            return s;
        }
        return defaultValue;
    }

    public static int getConfigInt(Map<String, String> agentContext, String key, int defaultValue) {
        String intVal = getConfigValue(agentContext, key, null, true);
        try {
            // Missing or empty text gives the default. Text that Integer.parseInt rejects, such as
            // "abc", " 5" or "99999999999" (beyond int range), is logged and also gives the
            // default.
            return (intVal == null || intVal.length() == 0) ? defaultValue : Integer.parseInt(intVal);
        } catch (NumberFormatException e) {
            logger.error(strings[0] + intVal + strings[1] + defaultValue);
            return defaultValue;
        }

    }

    public static int getPropertyInt(Properties props, String key, int defaultValue) {
        String strVal = getPropertyValue(props, key, null, true);
        try {
            return (strVal == null || strVal.length() == 0) ? defaultValue : Integer.parseInt(strVal);
        } catch (NumberFormatException e) {
            logger.error(strings[0] + strVal + strings[1] + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Same rules as getConfigValue, applied to Properties.getProperty.
     */
    public static String getPropertyValue(Properties props, String key, String defaultValue, boolean ignoreDefaultValue) {
        if (props == null) {
            return defaultValue;
        }
        String s = props.getProperty(key);
        if (s != null || ignoreDefaultValue) {
            return s;
        }
        return defaultValue;
    }

    public static File prepareDirectory(String directory) {
        File f = new File(directory);
        // File.delete removes only a plain file or an empty directory, so an existing non-empty
        // directory stays in place. The results of these calls are not checked.
        f.delete();
        f.mkdirs();
        // Only the owner gets write access, while read and traversal are granted to everyone.
        f.setWritable(true, true);
        f.setExecutable(true, false);
        f.setReadable(true, false);
        return f;
    }

    // Single-character entries get an extra mask on their only character.
    private static char[] toMaskedChars(String s) {
        char[] cs = s.toCharArray();
        // Together with decode's first key of 50, a lone character ends up XORed with 0x5d ^ 50 =
        // 111.
        if (cs.length == 1) {
            cs[0] ^= 0x5d;
        }
        return cs;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(char[] cs) {
        // Modifies the array in place. Callers pass the fresh copy that toMaskedChars returns from
        // toCharArray.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 93;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
