/*
 * Holds a process-wide on/off switch that starts enabled and follows one configuration property.
 * register subscribes an instance to that property through a config manager.
 * servicePropertyChanged then updates the static flag, and isEnabled reads it from any thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class TransactionMonitorToggle implements ServicePropertyListener {
   private static Logger logger;
   public static final String monitorPropertyName;
   public static final boolean enabledByDefault = true;
   /**
    * Static and volatile, so every instance writes the same flag and readers on other threads see
    * the latest value without locking.
    */
   private static volatile boolean enabled;
   private static final String[] strings;

   static {
      // The final static fields are assigned in this block, and strings is filled before the
      // logger is created.
      String[] values = new String[2];
      monitorPropertyName = decode(prepare(""));
      values[0] = decode(prepare(""));
      values[1] = decode(prepare(""));
      strings = values;
      logger = Logger.getLogger(decode(prepare("")));
      enabled = true;
   }

   public void register(IConfigManager manager) {
      String[] propertyNames = {monitorPropertyName};
      // strings[1] names the service under which the property is watched, and only
      // monitorPropertyName is requested.
      manager.registerConfigPropertyChangeListener(strings[1], propertyNames, this);
   }

   public void servicePropertyChanged(String serviceName, String propertyName, String value) {
      // Changes to any other property name are ignored.
      if(propertyName.equals(monitorPropertyName)) {
         // enabledByDefault is passed as the default argument to StringUtils.parseBoolean.
         boolean newValue = StringUtils.parseBoolean(value, enabledByDefault);
         // The log entry and the write happen only when the parsed value differs, so a repeated
         // identical value leaves no log entry.
         if(enabled != newValue) {
            logger.info(strings[0] + newValue);
            enabled = newValue;
         }
      }

   }

   public static boolean isEnabled() {
      return enabled;
   }

   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         // A one-character input is XORed with 0x1d here and with 55 in decode.
         chars[0] ^= 0x1d;
      }

      return chars;
   }

   // Reverses the position-dependent XOR applied to the stored string constants.
   private static String decode(char[] chars) {
      int length = chars.length;

      for(int i = 0; length > i; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 55;
            break;
         case 1:
            key = 126;
            break;
         case 2:
            key = 13;
            break;
         case 3:
            key = 120;
            break;
         default:
            key = 29;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}
