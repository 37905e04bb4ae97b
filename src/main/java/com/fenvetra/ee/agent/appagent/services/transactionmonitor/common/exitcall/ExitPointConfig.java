/*
 * Keeps, for each transaction exit point type, whether it is configured as primary, secondary or
 * tertiary, together with a collector-name set per group and an overall enabled switch. The
 * constructor parses all four properties from the given map, and servicePropertyChanged re-parses
 * one property when it changes at runtime. isPrimary, isSecondary and isTertiary map each enum
 * value to one group flag, and isPrimary also accepts a type that has an enabled discoverer at its
 * ordinal. The fields are volatile so that values written by a parse are visible to threads that
 * query them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.spi.StringTokenIterator;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExitPointConfig implements ServicePropertyListener {

   /**
    * Static logger.
    */
   private static final Logger LOG;

   private static final String EMPTY = "";

   private static final String[] MESSAGES;

   public static final String ALIAS_A;

   public static final String ALIAS_B;

   public static final String PRIMARY_KEY;

   public static final String SECONDARY_KEY;

   public static final String TERTIARY_KEY;

   public static final String ENABLED_KEY;

   /**
    * Defaults to true and is set only by parseEnabled.
    */
   private volatile boolean enabled;

   /**
    * Each primary flag stands for a family of types: 1 for HTTP/HTTPS, 3 for JMS, 4 for
    * RMI/IIOP/EJB_RMI (plus EJB_CORBA in isPrimary), 8 for END_USER_TX, 9 for
    * SOAP_ALT/WEB_SERVICE, 11 for SPRING_BEAN_CALL, 12 for LDAP and 13 for CUSTOM; the secondary
    * and tertiary flags follow the same numbering.
    */
   private volatile boolean primary1;

   private volatile boolean primary3;

   private volatile boolean primary4;

   private volatile boolean primary8;

   private volatile boolean primary9;

   private volatile boolean primary11;

   private volatile boolean primary12;

   private volatile boolean primary13;

   /**
    * The whole set is replaced when a custom-prefixed token is parsed, and the reset step does not
    * clear it, so a new value without such a token keeps the earlier names.
    */
   private volatile Set<String> primaryNames;

   /**
    * Unlike primary4, secondary4 does not cover EJB_CORBA; isSecondary returns false for that
    * type.
    */
   private volatile boolean secondary1;

   private volatile boolean secondary4;

   private volatile boolean secondary3;

   private volatile boolean secondary8;

   private volatile boolean secondary9;

   private volatile boolean secondary11;

   private volatile boolean secondary12;

   private volatile boolean secondary13;

   private volatile Set<String> secondaryNames;

   /**
    * The tertiary group has no HTTP, HTTPS or JMS flags, so for an enabled record those types are
    * never tertiary.
    */
   private volatile boolean tertiary4;

   private volatile boolean tertiary8;

   private volatile boolean tertiary9;

   private volatile boolean tertiary11;

   private volatile boolean tertiary12;

   private volatile boolean tertiary13;

   private volatile Set<String> tertiaryNames;

   /**
    * Indexed by enum ordinal; the array must be non-null and longer than the largest ordinal
    * queried, or hasDiscoverer throws.
    */
   private ExitPointDiscoverer[] discoverers;

   /**
    * Prefix used for custom exit point name lists. Evaluated once per class load.
    */
   private static final String CUSTOM_PREFIX;

   /**
    * All flags start false and the name sets start empty before parsing. A key that is absent from
    * the map gives null to its parse method, and the discoverers are stored only after all four
    * parses.
    */
   public ExitPointConfig(Map<String, String> properties, ExitPointDiscoverer[] discoverers) {

      this.enabled = true;
      this.primary1 = false;
      this.primary3 = false;
      this.primary4 = false;
      this.primary8 = false;
      this.primary9 = false;
      this.primary11 = false;
      this.primary12 = false;
      this.primary13 = false;
      this.primaryNames = new HashSet<String>();
      this.secondary1 = false;
      this.secondary4 = false;
      this.secondary3 = false;
      this.secondary8 = false;
      this.secondary9 = false;
      this.secondary11 = false;
      this.secondary12 = false;
      this.secondary13 = false;
      this.secondaryNames = new HashSet<String>();
      this.tertiary4 = false;
      this.tertiary8 = false;
      this.tertiary9 = false;
      this.tertiary11 = false;
      this.tertiary12 = false;
      this.tertiary13 = false;
      this.tertiaryNames = new HashSet<String>();

      String enabled = properties.get(ENABLED_KEY);
      parseEnabled(enabled);

      String primary = properties.get(PRIMARY_KEY);
      parsePrimary(primary);

      String secondary = properties.get(SECONDARY_KEY);
      parseSecondary(secondary);

      String tertiary = properties.get(TERTIARY_KEY);
      parseTertiary(tertiary);

      this.discoverers = discoverers;

      // Flips the shared AgentFlags.guardToggle once per construction, and only while flowGuard is
      // set.
      if (AgentFlags.flowGuard) {
         AgentFlags.guardToggle = !AgentFlags.guardToggle;
      }

   }

   /**
    * Tells if an active discoverer exists for the given exit point type.
    * 
    * @param type Exit point type.
    * @return True if an active discoverer is found. False otherwise.
    */
   public boolean hasDiscoverer(TransactionExitPointType type) {
      // A type with ordinal 3, for example, reads discoverers[3]; a null slot or a disabled
      // discoverer both give false.
      ExitPointDiscoverer discoverer = discoverers[type.ordinal()];
      return discoverer != null && discoverer.isEnabled();
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isPrimaryName(String collectorName) {
      return primaryNames.contains(collectorName);
   }

   /**
    * Returns true if this exit point type is marked is primary. If there is a discoverer registered for the given type it is regarded as primary.
    * 
    * @param type Exit point type.
    * @return True if exit point is primary. False otherwise.
    */
   public boolean isPrimary(TransactionExitPointType type) {
      // EJB_CORBA shares primary4 here. CUSTOM depends on its flag alone, and any type not listed
      // falls through to false.
      switch (type) {
         case HTTP:
         case HTTPS:
            return primary1 || hasDiscoverer(type);
         case JMS:
            return primary3 || hasDiscoverer(type);
         case RMI:
         case IIOP:
         case EJB_CORBA:
         case EJB_RMI:
            return primary4 || hasDiscoverer(type);
         case END_USER_TX:
            return primary8 || hasDiscoverer(type);
         case SOAP_ALT:
         case WEB_SERVICE:
            return primary9 || hasDiscoverer(type);
         case SPRING_BEAN_CALL:
            return primary11 || hasDiscoverer(type);
         case LDAP:
            return primary12 || hasDiscoverer(type);
         case CUSTOM:
            // No discoverer for custom exit points.
            return primary13;
      }

      return false;
   }

   public boolean isSecondaryName(String collectorName) {
      return secondaryNames.contains(collectorName);
   }

   /**
    * No discoverer fallback applies here, so a type counts as secondary only through its own flag.
    */
   public boolean isSecondary(TransactionExitPointType type) {
      switch (type) {
         case HTTP:
         case HTTPS:
            return secondary1;
         case JMS:
            return secondary3;
         case RMI:
         case IIOP:
         case EJB_RMI:
            return secondary4;
         case END_USER_TX:
            return secondary8;
         case SOAP_ALT:
         case WEB_SERVICE:
            return secondary9;
         case SPRING_BEAN_CALL:
            return secondary11;
         case LDAP:
            return secondary12;
         case CUSTOM:
            return secondary13;
      }

      return false;
   }

   public boolean isTertiaryName(String collectorName) {
      return tertiaryNames.contains(collectorName);
   }

   /**
    * Returns true if the given transaction record is not enabled. Otherwise, checks the tertiary configuration for the exit point type.
    * 
    * @param type Exit point type.
    * @param tr transaction record associated with that exit point.
    * @return True if the given exit point type is considered tertiary. False otherwise.
    */
   public boolean isTertiary(TransactionExitPointType type, TransactionRecord tr) {
      
      // A disabled record makes every type tertiary. For an enabled record, HTTP, HTTPS, JMS,
      // EJB_CORBA and unlisted types return false, and a null record throws before the switch.
      if (!tr.isEnabled()) {
         return true;
      }
      
      switch (type) {
         case RMI:
         case IIOP:
         case EJB_RMI:
            return tertiary4;
         case END_USER_TX:
            return tertiary8;
         case SOAP_ALT:
         case WEB_SERVICE:
            return tertiary9;
         case SPRING_BEAN_CALL:
            return tertiary11;
         case LDAP:
            return tertiary12;
         case CUSTOM:
            return tertiary13;
      }

      return false;
   }

   /**
    * serviceName is ignored and every change is logged first. The property is compared with each
    * key in turn: with flowGuard clear, the method returns after the first match; with it set,
    * checking continues into the later keys. A null property throws at the first equals call.
    */
   public void servicePropertyChanged(String serviceName, String property, String newValue) {
      LOG.info(MESSAGES[4] + property + MESSAGES[5] + newValue + "");

      if (property.equals(PRIMARY_KEY)) {
         parsePrimary(newValue);
         if (!AgentFlags.flowGuard) {
            return;
         }
      }

      if (property.equals(SECONDARY_KEY)) {
         parseSecondary(newValue);
         if (!AgentFlags.flowGuard) {
            return;
         }
      }

      if (property.equals(TERTIARY_KEY)) {
         parseTertiary(newValue);
         if (!AgentFlags.flowGuard) {
            return;
         }
      }
      
      if (property.equals(ENABLED_KEY)) {
         parseEnabled(newValue);
      }

   }

   /**
    * Resets tertiary4 to tertiary12 only, then reads each trimmed token. A custom-prefixed token
    * replaces tertiaryNames, and any other token is parsed to an exit point type whose flag is
    * set. Any exception for a token is logged as a warning, and the loop goes on to the next
    * token.
    */
   private void parseTertiary(String tertiary) {

      // Reset.
      tertiary4 = false;
      tertiary8 = false;
      tertiary9 = false;
      tertiary11 = false;
      tertiary12 = false;

      if (StringUtils.isEmpty(tertiary)) {
         return;
      }

      StringTokenIterator stringTokenIterator = StringUtils.tokenize(tertiary, "");

      while (stringTokenIterator.hasNext()) {
         String token = stringTokenIterator.next().trim();
         try {
            // Check for custom name list.
            if (token.startsWith(CUSTOM_PREFIX)) {
               List<String> names = parseList(token);
               Set<String> nameSet = new HashSet<String>(names.size());
               for (String name : names) {
                  nameSet.add(name);
                  if (AgentFlags.flowGuard) {
                     break;
                  }
               }
               tertiaryNames = nameSet;
               LOG.info(MESSAGES[10] + tertiaryNames);
               if (!AgentFlags.flowGuard) {
                  continue;
               }
            }

            token = StringUtils.trim(token);
            TransactionExitPointType type = toExitPointType(token);
            LOG.info(ConfigKeys.keyFor(type, type) + MESSAGES[11]);

            // With flowGuard clear, each matched case moves to the next token. A type with no case
            // here, such as HTTP, reaches the info log after the switch instead.
            switch (type) {
               case RMI:
               case IIOP:
               case EJB_RMI:
                  tertiary4 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case END_USER_TX:
                  tertiary8 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case SOAP_ALT:
               case WEB_SERVICE:
                  tertiary9 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case SPRING_BEAN_CALL:
                  tertiary11 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case LDAP:
                  tertiary12 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case CUSTOM:
                  tertiary13 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
            }

            LOG.info(MESSAGES[9] + token);
         } catch (Exception e) {
            LOG.warn(MESSAGES[9] + token);
         }
         // With flowGuard set, only the first token is processed.
         if (AgentFlags.flowGuard) {
            break;
         }
      }

   }

   /**
    * Any exception raised while parsing a token is caught by the calling parse loop and logged
    * with that token.
    */
   private static TransactionExitPointType toExitPointType(String token) {
      return ConfigKeys.parseEnum(TransactionExitPointType.class, token);
   }

   /**
    * Skips the CUSTOM key plus one more character before splitting, so with a key of length 6 the
    * names start at index 7. A token no longer than the key throws
    * StringIndexOutOfBoundsException, which the caller's catch logs.
    */
   private List<String> parseList(String token) {
      return StringUtils.splitToList(token.substring(ConfigKeys.keyFor(TransactionExitPointType.CUSTOM,
            TransactionExitPointType.CUSTOM).length() + 1), "");
   }

   /**
    * An empty value keeps the default of true. Otherwise Boolean.parseBoolean applies, so only
    * "true" in any letter case enables, and a value such as "yes" disables.
    */
   private void parseEnabled(String enabled) {
      this.enabled = true;
      if (StringUtils.isEmpty(enabled)) {
         return;
      }
      
      this.enabled = Boolean.parseBoolean(enabled);
   }

   /**
    * Same loop as parseTertiary, applied to the primary flags 1 to 12 and primaryNames. It has no
    * CUSTOM case, so primary13 keeps its value from the constructor.
    */
   private void parsePrimary(String primary) {

      // Reset.
      primary1 = false;
      primary3 = false;
      primary4 = false;
      primary8 = false;
      primary9 = false;
      primary11 = false;
      primary12 = false;

      if (StringUtils.isEmpty(primary)) {
         return;
      }

      StringTokenIterator stringTokenIterator = StringUtils.tokenize(primary, "");

      while (stringTokenIterator.hasNext()) {
         String token = stringTokenIterator.next().trim();
         try {
            // Check for custom name list.
            if (token.startsWith(CUSTOM_PREFIX)) {
               List<String> names = parseList(token);
               Set<String> nameSet = new HashSet<String>(names.size());
               for (String name : names) {
                  nameSet.add(name);
                  if (AgentFlags.flowGuard) {
                     break;
                  }
               }
               primaryNames = nameSet;
               LOG.info(MESSAGES[7] + primaryNames);
               if (!AgentFlags.flowGuard) {
                  continue;
               }
            }

            token = StringUtils.trim(token);
            // Either alias is replaced by the WEB_SERVICE key before parsing, so both aliases set
            // primary9.
            if (token.equals(ALIAS_A) || token.equals(ALIAS_B)) {
               token = ConfigKeys.keyFor(TransactionExitPointType.WEB_SERVICE,
                     TransactionExitPointType.WEB_SERVICE);
            }
            TransactionExitPointType type = toExitPointType(token);
            LOG.info(ConfigKeys.keyFor(type, type) + MESSAGES[8]);

            // Each matched case with flowGuard clear goes to the next token, and unmatched types
            // are logged after the switch.
            switch (type) {
               case HTTP:
               case HTTPS:
                  primary1 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case JMS:
                  primary3 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case RMI:
               case IIOP:
               case EJB_RMI:
                  primary4 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case END_USER_TX:
                  primary8 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case SOAP_ALT:
               case WEB_SERVICE:
                  primary9 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case SPRING_BEAN_CALL:
                  primary11 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case LDAP:
                  primary12 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
            }

            LOG.info(MESSAGES[6] + token);
         } catch (Exception e) {
            LOG.warn(MESSAGES[6] + token);
         }
         if (AgentFlags.flowGuard) {
            break;
         }
      }

   }

   /**
    * Mirrors parsePrimary for the secondary flags and secondaryNames, including the alias mapping
    * to WEB_SERVICE. It has no CUSTOM case, so secondary13 keeps its initial false.
    */
   private void parseSecondary(String secondary) {
      // Reset
      this.secondary1 = false;
      secondary3 = false;
      secondary4 = false;
      secondary8 = false;
      secondary9 = false;
      secondary11 = false;
      secondary12 = false;

      if (StringUtils.isEmpty(secondary)) {
         return;
      }

      StringTokenIterator stringTokenIterator = StringUtils.tokenize(secondary, "");

      while (stringTokenIterator.hasNext()) {
         String token = stringTokenIterator.next().trim();
         try {
            // Check for custom name list.
            if (token.startsWith(CUSTOM_PREFIX)) {
               List<String> names = parseList(token);
               Set<String> nameSet = new HashSet<String>(names.size());
               for (String name : names) {
                  nameSet.add(name);
                  if (AgentFlags.flowGuard) {
                     break;
                  }
               }
               secondaryNames = nameSet;
               LOG.info(MESSAGES[1] + secondaryNames);
               if (!AgentFlags.flowGuard) {
                  continue;
               }
            }

            token = StringUtils.trim(token);
            // Both aliases resolve to WEB_SERVICE, so either one sets secondary9.
            if (token.equals(ALIAS_A) || token.equals(ALIAS_B)) {
               token = ConfigKeys.keyFor(TransactionExitPointType.WEB_SERVICE,
                     TransactionExitPointType.WEB_SERVICE);
            }
            TransactionExitPointType type = toExitPointType(token);
            LOG.info(MESSAGES[3] + ConfigKeys.keyFor(type, type) + MESSAGES[0]);

            switch (type) {
               case HTTP:
               case HTTPS:
                  this.secondary1 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case JMS:
                  secondary3 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case RMI:
               case IIOP:
               case EJB_RMI:
                  secondary4 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case END_USER_TX:
                  secondary8 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case SOAP_ALT:
               case WEB_SERVICE:
                  secondary9 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case SPRING_BEAN_CALL:
                  secondary11 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }
               case LDAP:
                  secondary12 = true;
                  if (!AgentFlags.flowGuard) {
                     continue;
                  }

            }

            LOG.info(MESSAGES[2] + token);
         } catch (Exception e) {
            LOG.warn(MESSAGES[2] + token);
         }
         // With flowGuard set, the loop ends after the first token, as in the other parse methods.
         if (AgentFlags.flowGuard) {
            break;
         }
      }

   }

   /**
    * Only a one-character input is changed, by XOR with 10; inputs of any other length are
    * returned as they are.
    */
   private static char[] decodeChars (String decodeCharsParamInput) {
      char[] decodeCharsCharArray = decodeCharsParamInput.toCharArray();
      if (decodeCharsCharArray.length == 1) {
         decodeCharsCharArray[0] = (char)(10 ^ decodeCharsCharArray[0]);
      }
      return decodeCharsCharArray;
   }

   /**
    * XORs each character in place with a key chosen by index modulo 5 from 50, 123, 119, 87 and
    * 10, so index 9 gives 9 % 5 = 4 and key 10; the result is interned.
    */
   private static String decodeString (char[] decodeStringCharArray) {
      int i = 0;
      for (int n = decodeStringCharArray.length; i < n; i++) {
         int switchExpression = i % 5;
         int xorValue;
         switch (switchExpression) {
            case 0 :
               xorValue = 50;
               break;
            case 1 :
               xorValue = 123;
               break;
            case 2 :
               xorValue = 119;
               break;
            case 3 :
               xorValue = 87;
               break;
            default :
               xorValue = 10;
               
         }
         decodeStringCharArray[i] = (char)(decodeStringCharArray[i] ^ xorValue);
      }
      return new String(decodeStringCharArray).intern();
   }

   static {
      // Keys and messages are assigned before LOG, and CUSTOM_PREFIX is built last from
      // ConfigKeys. All of them are set before any constructor runs, because static initialization
      // completes before the first instance is created.
      PRIMARY_KEY = decodeString(decodeChars(""));
      ALIAS_A = decodeString(decodeChars(""));
      SECONDARY_KEY = decodeString(decodeChars(""));
      ALIAS_B = decodeString(decodeChars(""));
      TERTIARY_KEY = decodeString(decodeChars(""));
      ENABLED_KEY = decodeString(decodeChars(""));
      MESSAGES = new String[12];
      MESSAGES[0] = decodeString(decodeChars(""));
      MESSAGES[1] = decodeString(decodeChars(""));
      MESSAGES[2] = decodeString(decodeChars(""));
      MESSAGES[3] = decodeString(decodeChars(""));
      MESSAGES[4] = decodeString(decodeChars(""));
      MESSAGES[5] = decodeString(decodeChars(""));
      MESSAGES[6] = decodeString(decodeChars(""));
      MESSAGES[7] = decodeString(decodeChars(""));
      MESSAGES[8] = decodeString(decodeChars(""));
      MESSAGES[9] = decodeString(decodeChars(""));
      MESSAGES[10] = decodeString(decodeChars(""));
      MESSAGES[11] = decodeString(decodeChars(""));
      LOG = Logger.getLogger(decodeString(decodeChars("")));
      CUSTOM_PREFIX = ConfigKeys.keyFor(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM) + "";
   }
   
}
