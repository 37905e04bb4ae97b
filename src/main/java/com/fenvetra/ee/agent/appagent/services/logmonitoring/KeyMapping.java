/*
 * Turns a log name into another name through a fixed table that the static block fills once from
 * the four public keys. resolve returns the mapped value, or the name itself when the name has no
 * entry.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
   public static final String FIRST_KEY = decrypt(toCharArrayXor(""));
   public static final String SECOND_KEY = decrypt(toCharArrayXor(""));
   public static final String THIRD_KEY = decrypt(toCharArrayXor(""));
   public static final String FOURTH_KEY = decrypt(toCharArrayXor(""));
   /**
    * Filled only by the static initializer and never changed afterwards.
    */
   private static final Map<String, String> mappings = new HashMap<>();

   /**
    * An unknown key comes back unchanged. A null key also comes back as null, since HashMap allows
    * a lookup with null.
    */
   public static String resolve(String key) {
      String value = mappings.get(key);
      if (value == null) {
         value = key;
      }

      return value;
   }

   private static char[] toCharArrayXor(String text) {
      char[] chars = text.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 24);
      }

      return chars;
   }

   /**
    * XOR pass with a key that repeats every five positions; index 6, for example, uses 6 % 5 = 1,
    * which is 96.
    */
   private static String decrypt(char[] chars) {
      for(int index = 0; chars.length > index; ++index) {
         chars[index] = (char)(chars[index] ^ switch(index % 5) {
            case 0 -> 95;
            case 1 -> 96;
            case 2 -> 87;
            case 3 -> 55;
            default -> 24;
         });
      }

      return new String(chars).intern();
   }

   static {
      // Static fields and blocks run in source order, so the four key constants are already set
      // when these entries are added.
      mappings.put(FIRST_KEY, decrypt(toCharArrayXor("")));
      mappings.put(SECOND_KEY, decrypt(toCharArrayXor("")));
      mappings.put(THIRD_KEY, decrypt(toCharArrayXor("")));
      mappings.put(FOURTH_KEY, decrypt(toCharArrayXor("")));
   }
}
