/*
 * Sets up bytecode instrumentation that attaches ServletRequestInterceptor to four method specs in
 * classes matched by a configurable name list, and registers class hooks guarded by a
 * class-availability check. applyHeaderConfig may replace that name list from configuration
 * properties, so it must run before instrument for the change to reach the matchers. instrument
 * binds the interceptor instance, records the bindings inside an InstrumentationSession, and then
 * registers hooks and a class rule on the context. All string constants come from decodeString
 * applied to xorChars output during static initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.classloader.ClassAvailability;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciMethodSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHookBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InternalClassName;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSpecGroup;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HttpRequestHookConfigurer {
   private static final Logger logger;
   private static final BciMethodSpec noArgSpec;
   private static final BciMethodSpec singleArgSpec;
   private static final BciMethodSpec otherNoArgSpec;
   private static final BciMethodSpec otherSingleArgSpec;
   private static final String loaderCheckClassA;
   private static final String loaderCheckNameA;
   private static final String loaderCheckClassB;
   private static final String loaderCheckNameB;
   /**
    * One DefaultMethodFilter instance shared by both class hooks registered in
    * registerRequestHooks.
    */
   private static final MethodFilter EMPTY_INTERCEPTOR;
   private static final String[] defaultHeaderNames;
   /**
    * Starts out pointing at the shared default array; applyHeaderConfig assigns a fresh array
    * instead of writing into this one, so the defaults themselves are never changed.
    */
   private String[] headerNames = HttpRequestHookConfigurer.defaultHeaderNames;
   /**
    * Holds the four specs in a fixed order; registerInterceptors wraps this same array in each
    * MethodSpecGroup it creates.
    */
   private static final BciMethodSpec[] interceptedMethods;
   private static final ClassFilter classFilter;
   /**
    * Assigned anew on every instrument call; registerInterceptors relies on it already being set.
    */
   private InstrumentationSession session;
   private static final String[] strings;

   static {
      // Every slot is filled before the array is published as strings, because the method specs
      // built further down index into strings.
      String[] decoded = new String[13];
      loaderCheckClassA = decodeString(xorChars(""));
      loaderCheckNameA = decodeString(xorChars(""));
      loaderCheckNameB = decodeString(xorChars(""));
      loaderCheckClassB = decodeString(xorChars(""));
      decoded[0] = decodeString(xorChars(""));
      decoded[1] = decodeString(xorChars(""));
      decoded[2] = decodeString(xorChars(""));
      decoded[3] = decodeString(xorChars(""));
      decoded[4] = decodeString(xorChars(""));
      decoded[5] = decodeString(xorChars(""));
      decoded[6] = decodeString(xorChars(""));
      decoded[7] = decodeString(xorChars(""));
      decoded[8] = decodeString(xorChars(""));
      decoded[9] = decodeString(xorChars(""));
      decoded[10] = decodeString(xorChars(""));
      decoded[11] = decodeString(xorChars(""));
      decoded[12] = decodeString(xorChars(""));
      strings = decoded;
      logger = Logger.getLogger(decodeString(xorChars("")));
      // The two no-arg specs pass an empty parameter array, while the two single-arg specs each
      // declare one parameter of type strings[10].
      noArgSpec = MethodDescriptorFactory.create(new MethodSignature(strings[11], strings[5], new String[0]));
      singleArgSpec = MethodDescriptorFactory.create(new MethodSignature(strings[6], strings[10], new String[]{strings[10]}));
      otherNoArgSpec = MethodDescriptorFactory.create(new MethodSignature(strings[9], strings[12], new String[0]));
      otherSingleArgSpec = MethodDescriptorFactory.create(new MethodSignature(strings[8], strings[7], new String[]{strings[10]}));
      EMPTY_INTERCEPTOR = new DefaultMethodFilter();
      defaultHeaderNames = new String[]{decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))};
      // The order here is the order MethodSpecGroup receives, and both interceptor bindings share
      // it.
      interceptedMethods = new BciMethodSpec[]{noArgSpec, singleArgSpec, otherNoArgSpec, otherSingleArgSpec};
      classFilter = new ClassFilter();
   }

   /**
    * Properties whose key starts with the strings[2] prefix each add their value to the name list.
    * The first matching key seeds a HashSet with every default, so duplicates collapse: with the
    * 46 defaults, one new value plus one value equal to a default yields 47 names. If properties
    * is null or no key matches, headerNames is left unchanged.
    */
   public void applyHeaderConfig(ConfigData configData, IConfigManager configManager) {
      // control-flow flag; the loops only continue while it is zero
      int flowFlag = AgentFlags.flowFlag ? 1 : 0;
      Map properties = configData.getProperties();
      if (properties != null) {
         Set names = null;
         // Keys and values are cast to String, so a property of any other type throws
         // ClassCastException here.
         for (Map.Entry entry : (Set<Map.Entry>) properties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (key.startsWith(strings[2])) {
               if (names == null) {
                  names = new HashSet<>();
                  String[] defaults = defaultHeaderNames;
                  int length = defaults.length;
                  int index = 0;
                  // The bounds check runs before each read, so an empty defaults array adds
                  // nothing rather than reading past its end.
                  do {
                     if (index >= length) {
                        break;
                     }
                     names.add(defaults[index]);
                     index++;
                  } while (flowFlag == 0);
               }
               names.add(value);
            }
            // When the flag is nonzero, only the first property entry is examined, and the loop
            // above copies just the first default.
            if (flowFlag != 0) {
               break;
            }
         }
         if (names != null) {
            // The resulting array follows HashSet iteration order, not the order of the defaults.
            this.headerNames = (String[]) names.toArray(new String[names.size()]);
         }
         return;
      }
   }

   public void instrument(InstrumentationContext context) {
      // A new session wraps the shared logger and this context, replacing any session left from an
      // earlier call.
      this.session = new InstrumentationSession(logger, context);
      // The interceptor instance is bound before any binding that names its class is added.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletRequestInterceptor());

      try {
         this.session.begin();

         try {
            this.registerInterceptors();
         } finally {
            // Commit sits in finally, so bindings are committed even if registering them throws;
            // it is skipped only when begin itself fails.
            this.session.commit();
         }
      } catch (InstrumentationException exception) {
         // The failure is logged under the class's simple name followed by strings[1] and is not
         // rethrown, so registerRequestHooks still runs afterwards.
         exception.log(logger, this.getClass().getSimpleName() + strings[1]);
      }

      // Hook registration runs outside the session and does not depend on whether the session work
      // succeeded.
      this.registerRequestHooks(context);
   }

   private void registerInterceptors() {
      // Both bindings below share this one group, so the same four methods are intercepted
      // whichever rule matches.
      MethodSpecGroup methodGroup = new MethodSpecGroup(interceptedMethods);
      // headerNames is read here at call time, so any list produced by applyHeaderConfig before
      // instrument is the one used.
      MatchCriteria2 criteria = new MatchCriteria2(new ClassNameMatcher(this.headerNames), new DefaultMethodFilter(), classFilter, methodGroup);
      InterceptorBinding criteriaBinding = new InterceptorBinding(criteria, ServletRequestInterceptor.class);
      this.session.addBinding(criteriaBinding);
      // A second route to the same interceptor: a ClassMatchRule2 on the single name strings[0]
      // instead of the configurable list.
      ClassMatchRule2 rule = new ClassMatchRule2(strings[0], methodGroup);
      InterceptorBinding ruleBinding = new InterceptorBinding(rule, ServletRequestInterceptor.class);
      this.session.addBinding(ruleBinding);
   }

   private void registerRequestHooks(InstrumentationContext context) {
      boolean available = true;
      // A null class loader means the context class came from the bootstrap loader, and the
      // availability check is skipped.
      if (context.getClass().getClassLoader() != null) {
         // Both classes must be present; if either is missing, no hooks and no class rule are
         // registered.
         available = ClassAvailability.isAvailable(loaderCheckClassA) && ClassAvailability.isAvailable(loaderCheckClassB);
      }
      if (available) {
         // Pairs the configurable name list with class A and name A.
         ClassHookBinding nameHook = new ClassHookBinding(new ClassNameMatcher(this.headerNames), EMPTY_INTERCEPTOR, classFilter, new String[]{loaderCheckClassA}, new String[]{loaderCheckNameA});
         context.getHookRegistry().registerHook(nameHook);
         // The internal-name hook on strings[4] gets the class B and name B pair instead.
         ClassHookBinding internalHook = new ClassHookBinding(new InternalClassName(strings[4]), EMPTY_INTERCEPTOR, classFilter, new String[]{loaderCheckClassB}, new String[]{loaderCheckNameB});
         context.getHookRegistry().registerHook(internalHook);
         // Registers an exact-equality match on strings[3] in the context's class rules.
         context.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, strings[3])));
      }
   }

   private static char[] xorChars(String value) {
      // toCharArray yields a new array, so decodeString can overwrite it in place without touching
      // the literal.
      char[] chars = value.toCharArray();
      // Arrays of any length other than one are returned exactly as given.
      if (chars.length == 1) {
         chars[0] ^= 0x5f;
      }
      return chars;
   }

   // XORs each char with a five-value repeating key
   private static String decodeString(char[] chars) {
      // The key depends only on index modulo 5, so for example index 7 gives 7 % 5 = 2 and
      // therefore key 125.
      for (int index = 0; chars.length > index; index++) {
         int key;
         switch (index % 5) {
         case 0:
            key = 107;
            break;
         case 1:
            key = 10;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 65;
            break;
         default:
            key = 95;
            break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      // Interning returns one shared instance for equal strings, so repeated constants resolve to
      // the same object.
      return new String(chars).intern();
   }
}
