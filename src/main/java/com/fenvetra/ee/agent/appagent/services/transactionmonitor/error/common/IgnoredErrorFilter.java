/*
 * Decides for ErrorRecorder which throwables to ignore by checking each throwable's class name
 * against a set of names. The set starts as built-in defaults. Whenever the configKey property
 * changes, it is rebuilt as the defaults plus the configured names. The constructor subscribes to
 * those changes and installs this instance as ErrorRecorder's throwable filter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class IgnoredErrorFilter implements ServicePropertyListener {
   private static final Logger logger;
   private static final Set<String> defaultIgnoredErrors;
   public static final String configKey = decode(toXorChars(""));
   /**
    * Volatile and replaced whole instead of being modified, so isIgnoredError on another thread
    * sees either the old set or the complete new one.
    */
   private volatile Set<String> ignoredClassNames;
   private static final String[] decodedStrings;

   public IgnoredErrorFilter(IConfigManager manager) {
      this.registerConfigListener(manager);
      this.ignoredClassNames = defaultIgnoredErrors;
      ErrorRecorder.setThrowableFilter(this);
   }

   private void registerConfigListener(IConfigManager manager) {
      String[] properties = new String[]{configKey};
      // Subscribes to configKey only, under the service name held in decodedStrings[1].
      manager.registerConfigPropertyChangeListener(decodedStrings[1], properties, this);
   }

   public void servicePropertyChanged(String service, String property, String value) {
      // Changes to other properties of the same service are ignored.
      if(configKey.equals(property)) {
         Set<String> configured = StringUtils.splitToSet(value);
         HashSet<String> merged = new HashSet<>();
         // The defaults are always kept, so configuration can add names but cannot remove a
         // default.
         merged.addAll(defaultIgnoredErrors);
         merged.addAll(configured);
         if(logger.isDebugEnabled()) {
            logger.debug(decodedStrings[0] + merged.toString());
         }

         this.ignoredClassNames = merged;
      }

   }

   public boolean isIgnoredError(Throwable throwable) {
      // An exact membership test on the name of the throwable's runtime class, so a listed
      // superclass does not cover its subclasses. A null throwable throws NullPointerException
      // from getClass.
      return this.ignoredClassNames.contains(ReflectionUtil.getClassName(throwable.getClass()));
   }

   static {
      String[] strings = new String[2];
      strings[0] = decode(toXorChars(""));
      strings[1] = decode(toXorChars(""));
      decodedStrings = strings;
      logger = Logger.getLogger(decode(toXorChars("")));
      // Seven entries are added, and any that come out equal collapse into one in the set.
      HashSet<String> defaults = new HashSet<>();
      defaults.add(decode(toXorChars("")));
      defaults.add(decode(toXorChars("")));
      defaults.add(decode(toXorChars("")));
      defaults.add(decode(toXorChars("")));
      defaults.add(decode(toXorChars("")));
      defaults.add(decode(toXorChars("")));
      defaults.add(decode(toXorChars("")));
      defaultIgnoredErrors = defaults;
   }

   // XOR-decodes an obfuscated string constant with a five-byte key
   private static String decode(char[] chars) {
      // Uses the same position-modulo-5 XOR scheme with this class's own keys, and the output is
      // interned.
      for(int index = 0; index < chars.length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 116;
            break;
         case 1:
            key = 31;
            break;
         case 2:
            key = 24;
            break;
         case 3:
            key = 92;
            break;
         default:
            key = 14;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }

   private static char[] toXorChars(String text) {
      // A one-character input is XORed with 14 before decode; other lengths pass through
      // unchanged.
      char[] chars = text.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 14);
      }

      return chars;
   }
}
