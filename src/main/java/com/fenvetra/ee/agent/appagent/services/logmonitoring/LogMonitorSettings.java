/*
 * Adds retry, batch and enabled settings to the shared constants. DEFAULT_ENABLED is computed by
 * decodeDefaultEnabled when the interface is first initialized.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface LogMonitorSettings extends LogMonitorConstants {
   int RETRY_COUNT = 5;
   int MAX_RETRIES = 10;
   String DEFAULT_ENABLED = decodeDefaultEnabled();
   int BATCH_SIZE = 4;

   /**
    * Same XOR pass with a five-value repeating key, but with different key values from the parent
    * interface.
    */
   static String decodeDefaultEnabled() {
      char[] chars = "".toCharArray();

      for(int index = 0; chars.length > index; ++index) {
         chars[index] = (char)(chars[index] ^ switch(index % 5) {
            case 0 -> 25;
            case 1 -> 45;
            case 2 -> 37;
            case 3 -> 28;
            default -> 108;
         });
      }

      return new String(chars).intern();
   }
}
