/*
 * Maps a raw JMS destination string to a display name by scanning JmsNameRules.destinationKeys for
 * the first key the string contains and returning that key's entry in
 * JmsNameRules.destinationNames, or defaultName when none matches. Results are cached per raw
 * string in a static ActiveRequestMap, so repeated lookups skip the scan. Three helpers compare a
 * type string with decoded constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

import java.util.Iterator;

public class JmsDestinationNames {
  static final Logger log;
  public static final String defaultName;
  private static ActiveRequestMap<String, String> cache;
  private static final String[] strings;

  static {
    String[] values = new String[5];
    defaultName = decode(prepare(""));
    values[0] = decode(prepare(""));
    values[1] = decode(prepare(""));
    values[2] = decode(prepare(""));
    values[3] = decode(prepare(""));
    values[4] = decode(prepare(""));
    strings = values;
    log = Logger.getLogger(decode(prepare("")));
    cache = new ActiveRequestMap<String, String>();
  }

  public static String resolve(final String rawDestination) {
    String result = cache.get(rawDestination);
    if (result == null) {
      result = findMatch(rawDestination);
      // The fallback name is cached too, so an unmatched destination is not rescanned; nothing
      // here removes entries, so the cache grows with each distinct raw destination.
      cache.put(rawDestination, result);
    }
    if (log.isDebugEnabled()) {
      log.debug(strings[4] + result + strings[3] + rawDestination);
    }
    return result;
  }

  private static String findMatch(final String destination) {
    int guard = AgentFlags.auxGuard;
    Iterator it = JmsNameRules.destinationKeys.iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      // A substring test, so iteration order settles overlaps: for "jms/queue/orders" with keys
      // "queue" and "orders", whichever key comes first wins.
      if (destination.contains(key)) {
        return JmsNameRules.destinationNames.get(key);
      }
      if (guard != 0)
           break;
      
    }
    return defaultName;
  }

  /**
   * equals is called on typeString, so a null argument throws NullPointerException; the same holds
   * for the two checks below.
   */
  public static boolean isTemporaryType(String typeString) {
     return typeString.equals(strings[0]);
  }

  public static boolean matchesThirdType(String typeString) {
    return typeString.equals(strings[2]);
  }

  public static boolean matchesSecondType(String typeString) {
    return typeString.equals(strings[1]);
  }

  private static char[] prepare(String s) {
    // Only a one-character input gets an extra XOR on its single character before decode; empty
    // and longer inputs pass through unchanged.
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 0x76;
    }
    return cs;
  }

  // Removes the XOR mask from an obfuscated string constant.
  private static String decode(char[] cs) {
    // Each character is XORed in place with one of five keys chosen by its index modulo 5, and the
    // resulting string is interned.
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 68;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 15;
          break;
        default:
          key = 118;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }
}
