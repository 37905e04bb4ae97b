/*
 * Keeps one shared map of string keys to string values that stops taking new entries once it holds
 * a fixed number of them. Callers get the shared object from getInstance, read with get and write
 * with put. The return value of put tells the caller whether the pair was stored, and a refused
 * pair is logged at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

public class BoundedStringCache implements ExcludedNameFilter {

    private final ActiveRequestMap<String, String> cache = new ActiveRequestMap<String, String>();
    private static final BoundedStringCache instance = new BoundedStringCache();

    private static final Logger log;
    private static final String[] strings = {
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
    };
    /**
     * put checks the size before it inserts, so the map can reach exactly 10000 entries. At that
     * size every put is refused, even one that would only replace the value of a key already
     * present.
     */
    private static final int MAX_CAP = 10000;

    private BoundedStringCache() {
    }

    public static BoundedStringCache getInstance() {
    	return instance;
        }

    public String get(String key) {
        return cache.get(key);
    }

    public boolean put(String key, String value) {
        if (cache.size() < MAX_CAP) {
            cache.put(key, value);
            return true;
        } else {
            if (log.isDebugEnabled()) {
                log.debug(strings[0] + key + strings[1] + value + strings[2] + cache.size() + strings[3] + cache.size() + "");
                }
            return false;
        }
    }

    static {
        // Static initializers run in textual order, so log is assigned after instance and strings
        // are built; the empty constructor never reads log.
        log = Logger.getLogger(decodeString(toCharBuffer("")));
    }

    /**
     * Makes a mutable char array for decodeString. A one-character array has its char XORed with 5
     * before decodeString also applies its own index-0 key.
     */
    private static char[] toCharBuffer(String string) {
        char[] buffer = string.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 5;
        }
        return buffer;
    }

    /**
     * Rewrites the array in place, XORing each char with one of five keys chosen by index modulo 5
     * (index 7 uses '<'), and returns the interned result.
     */
    private static String decodeString(char[] buffer) {
        for (int offset = 0, len = buffer.length; offset < len; offset++) {
            switch (offset % 5) {
                case 0:
                    buffer[offset] ^= 'm';
                    break;
                case 1:
                    buffer[offset] ^= '_';
                    break;
                case 2:
                    buffer[offset] ^= '<';
                    break;
                case 3:
                    buffer[offset] ^= 'f';
                    break;
                default:
                    buffer[offset] ^= 5;
            }
        }
        return new String(buffer).intern();
    }
}
