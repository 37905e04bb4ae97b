/*
 * Constants shared by the log-monitoring code. PATTERN and SUFFIX are computed by the two static
 * methods when the interface is first initialized, PATTERN first.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface LogMonitorConstants {
   /**
    * -1, the same value treated as "no id" for operation ids elsewhere in this package.
    */
   int NO_VALUE = -1;
   int DEFAULT_TIMEOUT_SECONDS = 60;
   int DEFAULT_INTERVAL_MS = 1000;
   String PATTERN = decodePattern();
   String SUFFIX = decodeSuffix();

   /**
    * XORs each char with a key that repeats every five positions; decodeSuffix uses the same key.
    */
   static String decodePattern() {
      char[] chars = "".toCharArray();

      for(int index = 0; chars.length > index; ++index) {
         chars[index] = (char)(chars[index] ^ switch(index % 5) {
            case 0 -> 3;
            case 1 -> 51;
            case 2 -> 63;
            case 3 -> 18;
            default -> 77;
         });
      }

      return new String(chars).intern();
   }

   static String decodeSuffix() {
      char[] chars = "".toCharArray();

      for(int index = 0; chars.length > index; ++index) {
         chars[index] = (char)(chars[index] ^ switch(index % 5) {
            case 0 -> 3;
            case 1 -> 51;
            case 2 -> 63;
            case 3 -> 18;
            default -> 77;
         });
      }

      return new String(chars).intern();
   }
}
