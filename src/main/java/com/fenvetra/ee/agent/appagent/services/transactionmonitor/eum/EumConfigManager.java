/*
 * Holds the end-user monitoring settings in static fields that one shared instance reads and
 * writes, and decides whether a request's page gets the monitoring script. Two feeds change this
 * state: servicePropertyChanged handles one agent property at a time, and updateRules applies a
 * whole application configuration from a change event. Both feeds finish by rendering the script
 * from the template, key, URLs and template base. registerListeners must run before any update,
 * because it stores the rule manager that updates start, refresh and pass rules to. shouldInject
 * then checks each request against the stored exclude and include servlet rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.AgentUtil;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.ConfigurationService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.TemplateException;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EumConfigManager implements ServicePropertyListener, ConfigListener, ConfigurationService {
   private static final Logger logger;
   private static final EumConfigManager INSTANCE;
   /**
    * Set at class load only from whether a config property exists, whatever its text. A later
    * property change replaces it with that value parsed as a boolean, with false as the fallback.
    */
   public static boolean scriptInjectionEnabled;
   private static boolean eumEnabled;
   private static final boolean DEFAULT_ENABLED = true;
   /**
    * Local on/off switch driven by a property. Injection is active only while this flag and
    * eumEnabled are both true.
    */
   private static boolean configEnabled;
   /**
    * Derived state, kept equal to eumEnabled && configEnabled by updateActiveState; nothing else
    * assigns it after class load.
    */
   private static boolean injectionActive;
   private static volatile boolean monitoringEnabled;
   private static volatile boolean ajaxEnabled;
   private static volatile boolean cloudEnabled;
   private static final String[] defaultFrameworks;
   /**
    * Volatile and replaced with a new list rather than changed in place, so a reader of
    * getFrameworks gets either the old list or the new one.
    */
   private static volatile List<String> frameworks;
   /**
    * Copied from the last ApplicationConfiguration that updateRules applied. applyRequestOptions
    * puts it on outgoing change events unless a reset is requested.
    */
   private static long lastModificationTimestamp;
   private static String injectedJsTemplate;
   private static String cloudApplicationKey;
   private static String beaconUrl;
   private static String jsUrl;
   private static String externalJsUrl;
   private static String templateBase;
   private static String globalAccountName;
   /**
    * Null until a cloud application key is known and a render has run; set to an empty string when
    * rendering throws.
    */
   private static String injectedScript;
   /**
    * Assigned only in registerListeners. Every update path calls it without a null check, so
    * registration has to happen first.
    */
   private static EUMRuleManager injector;
   /**
    * Null means there are no exclude rules; updateRules stores null rather than an empty array.
    */
   private static ServletMatchRule[] excludeRules;
   /**
    * Null means there are no include rules, and shouldInject then lets every request with HTTP
    * data through.
    */
   private static ServletMatchRule[] includeRules;
   public static final ServletMatcher ruleMatcher;
   private static volatile boolean automaticInjection;
   private static TransactionMonitorFlags frameworkFilter;
   private static EumRequestTracker requestTracker;
   /**
    * Property names and log messages are looked up by position below, so the order of the entries
    * must be kept. Its initializer runs before the static block, so the block can already use the
    * helpers.
    */
   private static final String[] strings = {decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars(""))};

   static {
      logger = Logger.getLogger(decodeString(decodeChars("")));
      INSTANCE = new EumConfigManager();
      // Only the presence of the property counts here; the same setting later arriving through
      // servicePropertyChanged is parsed as a boolean instead.
      scriptInjectionEnabled = ConfigProperties.getProperty(decodeString(decodeChars(""))) != null;
      // Starts inactive. eumEnabled stays false until a controller configuration arrives, and
      // injectionActive follows it.
      eumEnabled = false;
      configEnabled = true;
      injectionActive = false;
      monitoringEnabled = true;
      ajaxEnabled = true;
      cloudEnabled = false;
      defaultFrameworks = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};
      // Startup uses the default framework list; setFrameworks also falls back to it when a
      // property gives no names.
      frameworks = CollectionUtils2.toList(defaultFrameworks);
      templateBase = decodeString(decodeChars(""));
      ruleMatcher = new ServletMatcher(null);
      automaticInjection = false;
      frameworkFilter = new TransactionMonitorFlags();
      requestTracker = new EumRequestTracker();
   }

   public static EumConfigManager getInstance() {
      return INSTANCE;
   }

   /**
    * A configured property overrides the version. Without it, the agent context's version string
    * goes through Version and toString.
    */
   String getAgentVersion() {
      return ConfigProperties.getProperty(strings[36], (new Version(AgentContext.getInstance().getVersion())).toString());
   }

   /**
    * Subscribes the single instance to eleven named properties under one service name, which are
    * the names servicePropertyChanged tests, and to configuration data keyed by this class's name.
    * It then keeps the rule manager for later updates.
    */
   public static void registerListeners(IConfigManager configManager, EUMRuleManager interceptor) {
      boolean flowFlag = AgentFlags.flowFlag;
      configManager.registerConfigPropertyChangeListener(strings[23], new String[]{strings[21], strings[30], strings[22], strings[25], strings[26], strings[27], strings[29], strings[28], strings[31], strings[24], strings[20]}, INSTANCE);
      configManager.registerConfigDataChangeListener(ReflectionUtil.getClassName(EumConfigManager.class), INSTANCE);
      injector = interceptor;
      // When the toggle is set, the shared flowFlag is flipped relative to the value read on
      // entry.
      if(AgentFlags.flowFlagToggle) {
         AgentFlags.flowFlag = !flowFlag;
      }

   }

   /**
    * Each call logs an error while no script has been built, and the call still returns null.
    */
   public String getInjectedScript() {
      if(injectedScript == null) {
         logger.error(strings[19]);
      }

      return injectedScript;
   }

   public boolean isInjectionActive() {
      return injectionActive;
   }

   public boolean isMonitoringEnabled() {
      return monitoringEnabled;
   }

   public boolean isAjaxEnabled() {
      return ajaxEnabled;
   }

   public List<String> getFrameworks() {
      return frameworks;
   }

   public boolean isCloudEnabled() {
      return cloudEnabled;
   }

   /**
    * Logs only when the combined state changes. Example: eumEnabled true and configEnabled false
    * give false; a later configEnabled true flips it to true and logs once.
    */
   private void updateActiveState() {
      boolean active = eumEnabled && configEnabled;
      if(injectionActive != active) {
         injectionActive = active;
         logger.info(strings[38] + this.isInjectionActive());
      }

   }

   private void setEumEnabled(boolean enabled) {
      eumEnabled = enabled;
      this.updateActiveState();
   }

   private void setConfigEnabled(boolean enabled) {
      configEnabled = enabled;
      this.updateActiveState();
   }

   /**
    * Non-empty names replace the list. The default list is applied when names is null or empty,
    * and also after a replacement while AgentFlags.flowFlag is set.
    */
   private void setFrameworks(String[] names) {
      if(names != null && names.length > 0) {
         frameworks = CollectionUtils2.toList(names);
         logger.info(strings[18] + CollectionUtils2.toDisplayString((Object)names));
         if(!AgentFlags.flowFlag) {
            return;
         }
      }

      frameworks = CollectionUtils2.toList(defaultFrameworks);
      logger.info(strings[17] + CollectionUtils2.toDisplayString((Object)defaultFrameworks));
   }

   /**
    * Stores and logs only on a real change. The log shows at most 80 characters, so a
    * 200-character template logs only its first 80.
    */
   private void setInjectedJsTemplate(String template) {
      if(!StringUtils.areEqual(template, injectedJsTemplate)) {
         injectedJsTemplate = template;
         logger.info(strings[1] + template.substring(0, Math.min(template.length(), 80)) + strings[0]);
      }

   }

   /**
    * Like the other string setters below, it stores and logs only when the value differs according
    * to StringUtils.areEqual, so repeated pushes of the same value leave no log line.
    */
   private void setCloudApplicationKey(String key) {
      if(!StringUtils.areEqual(key, cloudApplicationKey)) {
         cloudApplicationKey = key;
         logger.info(strings[32] + key);
      }

   }

   private void setBeaconUrl(String url) {
      if(!StringUtils.areEqual(url, beaconUrl)) {
         beaconUrl = url;
         logger.info(strings[16] + url);
      }

   }

   private void setJsUrl(String url) {
      if(!StringUtils.areEqual(url, jsUrl)) {
         jsUrl = url;
         logger.info(strings[37] + jsUrl);
      }

   }

   private void setExternalJsUrl(String url) {
      if(!StringUtils.areEqual(url, externalJsUrl)) {
         externalJsUrl = url;
         logger.info(strings[35] + externalJsUrl);
      }

   }

   private void setGlobalAccountName(String accountName) {
      if(!StringUtils.areEqual(accountName, globalAccountName)) {
         globalAccountName = accountName;
         logger.info(strings[39] + globalAccountName);
      }

   }

   public boolean isAutomaticInjection() {
      return automaticInjection;
   }

   private void setAutomaticInjection(boolean automatic) {
      if(automaticInjection != automatic) {
         automaticInjection = automatic;
      }

   }

   /**
    * Starts the injector when the controller enables EUM and injection is automatic; otherwise it
    * only refreshes it. While flowFlag is set, a start is also followed by a refresh.
    */
   private void updateInjector(EUMConfiguration configuration) {
      if(configuration.isEnabled() && automaticInjection) {
         logger.info(strings[2]);
         injector.start();
         if(!AgentFlags.flowFlag) {
            return;
         }
      }

      logger.info(strings[3]);
      injector.refresh();
   }

   public EumRequestTracker getRequestTracker() {
      return requestTracker;
   }

   public long getLastModificationTimestamp() {
      return lastModificationTimestamp;
   }

   /**
    * flowFlag is read once, so a toggle during the call has no effect on it. A matching name
    * applies its setting and leaves the labeled block. Boolean settings fall back to true for the
    * config, monitoring and AJAX flags, and to false for script injection and cloud. Names that
    * match none of these are forwarded to the injector with a null service name. A cloud change is
    * forwarded only when flowFlag is set.
    */
   public void servicePropertyChanged(String serviceName, String propertyName, String value) {
      boolean flowFlag = AgentFlags.flowFlag;
      logger.info(strings[33] + propertyName + strings[34] + value + "");
      handled: {
         if(propertyName.equals(strings[21])) {
            this.setConfigEnabled(StringUtils.parseBoolean(value, true));
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[30])) {
            scriptInjectionEnabled = StringUtils.parseBoolean(value, false);
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[22])) {
            monitoringEnabled = StringUtils.parseBoolean(value, true);
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[25])) {
            ajaxEnabled = StringUtils.parseBoolean(value, true);
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[26])) {
            this.setFrameworks(StringUtils.split(value));
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[27])) {
            this.setCloudApplicationKey(value);
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[29])) {
            this.setBeaconUrl(value);
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[28])) {
            this.setJsUrl(value);
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[31])) {
            this.setExternalJsUrl(value);
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[24])) {
            templateBase = value;
            if(!flowFlag) {
               break handled;
            }
         }

         if(propertyName.equals(strings[20])) {
            cloudEnabled = StringUtils.parseBoolean(value, false);
            if(flowFlag) {
               injector.servicePropertyChanged((String)null, propertyName, value);
            }
         } else {
            injector.servicePropertyChanged((String)null, propertyName, value);
         }
      }

      // Runs after every property, including forwarded ones, so a new key, URL or template base
      // shows up in the script at once.
      this.rebuildInjectedScript();
   }

   /**
    * Does nothing until a cloud application key exists, so any earlier script stays. A
    * TemplateException leaves an empty script rather than the old one, and getInjectedScript then
    * returns "" without logging.
    */
   private void rebuildInjectedScript() {
      if(cloudApplicationKey != null) {
         try {
            String template = AgentUtil.getInstance().renderTemplate(injectedJsTemplate, cloudApplicationKey, beaconUrl, jsUrl, externalJsUrl, templateBase);
            injectedScript = AgentUtil.getInstance().finalizeScript(template);
         } catch (TemplateException e) {
            logger.error(strings[40], e);
            injectedScript = "";
         }

      }
   }

   /**
    * Example: a reset request sends -1 and not the stored timestamp. Otherwise, or while flowFlag
    * is set, the stored timestamp is sent.
    */
   public void applyRequestOptions(ConfigChangeEvent event) {
      if(event.isResetRequested()) {
         event.setLastModificationTimestamp(-1L);
         if(!AgentFlags.flowFlag) {
            return;
         }
      }

      event.setLastModificationTimestamp(lastModificationTimestamp);
   }

   /**
    * The order of the steps matters. EUM is enabled first so that isInjectionActive below sees the
    * new value. The script is rendered only after all string settings are stored. Automatic
    * injection is set before updateInjector reads it. A null configuration changes nothing and is
    * reported only when debug logging is on.
    */
   public void updateRules(ConfigChangeEvent event) {
      boolean flowFlag = AgentFlags.flowFlag;
      ApplicationConfiguration configuration = event.getApplicationConfiguration();
      if(configuration == null) {
         if(logger.isDebugEnabled()) {
            logger.warn(strings[7]);
         }

      } else {
         EUMConfiguration eumConfiguration = configuration.getEumConfiguration();
         this.setEumEnabled(eumConfiguration.isEnabled());
         this.setInjectedJsTemplate(eumConfiguration.getInjectedJSTemplate());
         this.setCloudApplicationKey(eumConfiguration.getEumCloudApplicationKey());
         this.setBeaconUrl(eumConfiguration.getEumBeaconUrl());
         this.setJsUrl(eumConfiguration.getEumJSUrl());
         this.setExternalJsUrl(eumConfiguration.getExternalJSFetchURL());
         this.setGlobalAccountName(eumConfiguration.getGlobalAccountName());
         this.rebuildInjectedScript();
         this.setAutomaticInjection(eumConfiguration.isAutomatic());
         this.updateInjector(eumConfiguration);
         // Rules are pushed only while injection is active; otherwise both rule sets are cleared
         // by passing null. While flowFlag is set, rules that were just pushed are cleared again.
         if(this.isInjectionActive()) {
            logger.info(strings[5]);
            injector.updateInjectionRules(eumConfiguration.getInjectionRules());
            injector.updateParserRules(eumConfiguration.getParsingRules());
            if(flowFlag) {
               logger.info(strings[4]);
               injector.updateInjectionRules((EUMInjectionRule[])null);
               injector.updateParserRules((EUMParserRule[])null);
            }
         } else {
            logger.info(strings[4]);
            injector.updateInjectionRules((EUMInjectionRule[])null);
            injector.updateParserRules((EUMParserRule[])null);
         }

         // Recorded only after the injector has been updated, so applyRequestOptions reports a
         // timestamp whose rules were applied.
         lastModificationTimestamp = configuration.getLastModificationTimestamp();
         // Null and empty arrays are both stored as null, which shouldInject treats as no rules of
         // that kind. The log line runs before the assignment, so it prints the rules held before.
         if(eumConfiguration.getIncludeRules() != null && eumConfiguration.getIncludeRules().length > 0) {
            logger.info(strings[6] + CollectionUtils2.toDisplayString(includeRules));
            includeRules = eumConfiguration.getIncludeRules();
            if(flowFlag) {
               includeRules = null;
            }
         } else {
            includeRules = null;
         }

         if(eumConfiguration.getExcludeRules() != null && eumConfiguration.getExcludeRules().length > 0) {
            logger.info(strings[6] + CollectionUtils2.toDisplayString(excludeRules));
            excludeRules = eumConfiguration.getExcludeRules();
            if(flowFlag) {
               excludeRules = null;
            }
         } else {
            excludeRules = null;
         }

         this.updateFrameworkFilter(StringSplitter.split(eumConfiguration.getFrameworksToEnableAttributeInjection(), ""));
      }
   }

   /**
    * Trims each name in place and collects the names into a set, so duplicates and names that
    * differ only by spaces collapse. Example: " a", "a " gives {a}. While flowFlag is set, only
    * the first name is taken. The injector then registers interceptors against the updated flags.
    */
   private void updateFrameworkFilter(String[] names) {
      boolean flowFlag = AgentFlags.flowFlag;
      Set set = new HashSet();

      for(int index = 0; index < names.length; ++index) {
         names[index] = StringUtils.trim(names[index]);
         set.add(names[index]);
         if(flowFlag) {
            break;
         }
      }

      frameworkFilter.updateFlags(set);
      injector.registerMatchedInterceptors(frameworkFilter);
   }

   public TransactionMonitorFlags getFrameworkFilter() {
      return frameworkFilter;
   }

   /**
    * With HTTP data, exclude rules are checked first, and any match returns false. Then include
    * rules decide: any match returns true and no match returns false. Without include rules the
    * result is true. Example: no excludes and includes [A]; a request matching A gives true, any
    * other gives false. While flowFlag is set, each loop tests only its first rule.
    */
   public boolean shouldInject(TransactionContext4 context) {
      boolean flowFlag = AgentFlags.flowFlag;
      if(context != null && context.getHttpRequest() != null) {
         HttpRequestData request = context.getHttpRequest();
         if(excludeRules != null) {
            ServletMatchRule[] rules = excludeRules;
            int length = rules.length;

            for(int index = 0; index < length; ++index) {
               ServletMatchRule rule = rules[index];
               if(ruleMatcher.matchRequest(request, rule, strings[8])) {
                  if(logger.isDebugEnabled()) {
                     logger.debug(strings[11]);
                  }

                  return false;
               }

               if(flowFlag) {
                  break;
               }
            }

            if(logger.isDebugEnabled()) {
               logger.debug(strings[15]);
            }
         }

         if(includeRules != null) {
            ServletMatchRule[] rules = includeRules;
            int length = rules.length;

            for(int index = 0; index < length; ++index) {
               ServletMatchRule rule = rules[index];
               if(ruleMatcher.matchRequest(request, rule, strings[8])) {
                  if(logger.isDebugEnabled()) {
                     logger.debug(strings[9]);
                  }

                  return true;
               }

               if(flowFlag) {
                  break;
               }
            }

            if(logger.isDebugEnabled()) {
               logger.debug(strings[10]);
            }

            return false;
         } else {
            if(logger.isDebugEnabled()) {
               logger.debug(strings[14]);
            }

            return true;
         }
      } else if((includeRules == null || includeRules.length == 0) && (excludeRules == null || excludeRules.length == 0)) {
         if(logger.isDebugEnabled()) {
            logger.debug(strings[13]);
         }

         return true;
      } else {
         if(logger.isDebugEnabled()) {
            logger.debug(strings[12]);
         }

         return false;
      }
   }

   /** The thread's request ends: its page gets no EUM metadata where the include/exclude rules keep the request out. */
   public void applyEumContext(EumMetadataBuilder builder) {
      if(!this.shouldInject(TransactionMonitorService3.getTransactionMonitor().getThreadContext().getCallerTraceEntry())) {
         builder.markUsed();
      }
   }

   /** An ended transaction is summarized while end-user monitoring collects requests' data. */
   public boolean isSummaryEnabled() {
      return this.isMonitoringEnabled();
   }

   /**
    * Static, so code without the instance can read the account name last stored by updateRules.
    */
   public static String getGlobalAccountName() {
      return globalAccountName;
   }

   // Decodes the obfuscated string constants.
   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 25);
      }
      return chars;
   }

   private static String decodeString(char[] chars) {
      int len = chars.length;
      for (int i = 0; len > i; i++) {
         int xorByte;
         switch (i % 5)
        {
         case 0:
           xorByte = 71; break;
         case 1:
           xorByte = 124; break;
         case 2:
           xorByte = 109; break;
         case 3:
           xorByte = 125; break;
         default:
           xorByte = 25;
         }
         chars[i] = (char)(chars[i] ^ xorByte);
      }

      // Interned, so equal constants share one String instance.
      return new String(chars).intern();
   }
}
