/*
 * Holds an immutable correlation key, an optional value and a prefix, and builds a combined full
 * key from them once in the constructor. The static initializer sets up the string table and the
 * logger, then creates a shared defaultInstance that has no value. Callers read each part through
 * its getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class CorrelationHeader {
   private static final Logger log;
   private static final String keyName;
   private static final String prefixName;
   public static CorrelationHeader defaultInstance;
   private final String key;
   private final String value;
   private final String prefix;
   private final String fullKey;
   /**
    * Text pieces used by the constructor and toString. Index 1 sits between prefix and key in
    * fullKey, index 0 starts the debug message, and indexes 2 to 4 precede the fields in toString.
    */
   private static final String[] decodedStrings;

   public CorrelationHeader(String key, String value, String prefix) {
      this.key = key;
      this.value = value;
      this.prefix = prefix;
      // With an empty value, fullKey is prefix + separator + key. Otherwise the value is appended
      // right after the key with nothing between them: prefix p, key k and value v give p +
      // separator + "kv".
      if (StringUtils.isEmpty(value)) {
         this.fullKey = prefix + decodedStrings[1] + key;
      } else {
         this.fullKey = prefix + decodedStrings[1] + key + "" + value;
      }

      if (log.isDebugEnabled()) {
         log.debug(decodedStrings[0] + this.toString());
      }
   }

   public String getKey() {
      return this.key;
   }

   public String getValue() {
      return this.value;
   }

   public String getPrefix() {
      return this.prefix;
   }

   public String getFullKey() {
      return this.fullKey;
   }

   @Override
   public String toString() {
      return decodedStrings[2]
         + this.key
         + '\''
         + decodedStrings[3]
         + this.value
         + '\''
         + decodedStrings[4]
         + this.prefix
         + '\''
         + '}';
   }

   static {
      // Order matters here: decodedStrings and log must be assigned before defaultInstance is
      // built, because its constructor reads both.
      decodedStrings = new String[]{
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode("")
      };
      prefixName = decode("");
      keyName = decode("");
      log = Logger.getLogger(decode(""));
      defaultInstance = new CorrelationHeader(keyName, null, prefixName);
   }

   // Decodes an obfuscated string constant
   private static String decode(String encoded) {
      // Each character is XORed with one of five fixed keys, chosen by its index mod 5. A
      // one-character input is first XORed with the index-4 key and is then XORed again by the
      // loop. The result is interned.
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 24);
      }

      int length = chars.length;
      int index = 0;

      while (length > index) {
         char current = chars[index];
         switch(index % 5) {
            case 0:
               chars[index] = (char)(current ^ 83);
               break;
            case 1:
               chars[index] = (char)(current ^ 47);
               break;
            case 2:
               chars[index] = (char)(current ^ 66);
               break;
            case 3:
               chars[index] = (char)(current ^ 34);
               break;
            default:
               chars[index] = (char)(current ^ 24);
         }

         index++;
      }

      return new String(chars).intern();
   }
}
