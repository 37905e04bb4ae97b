/*
 * Installs and removes the collection monitor's class rules and interceptor bindings through the
 * instrumentation context. init must run first: it keeps the context, creates the two scopes,
 * registers one instance of each interceptor and adds class rules for the secondary defaults.
 * start and stop handle the PrimaryInterceptor and SecondaryInterceptor bindings in primaryScope.
 * startCapture and stopInstanceCapture handle a capture's InstanceInterceptor bindings in
 * secondaryScope, and disableCapture only turns off the switch InstanceInterceptor checks. The
 * bound classes come from the default name arrays built in the static block and from the fixed and
 * extra lists the setters store.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class MemoryCollectionRules {
   /**
    * Created in the static block from a decoded name.
    */
   private static final Logger log;
   /**
    * Set by init; every other method dereferences it, so init must run first.
    */
   private static InstrumentationContext agentController;
   /**
    * All start/stop bindings, PrimaryInterceptor and SecondaryInterceptor alike, are added to this
    * scope, and stop commits it empty.
    */
   private static InstrumentationSession primaryScope;
   /**
    * Holds a capture's InstanceInterceptor bindings, from startCapture until stopInstanceCapture.
    */
   private static InstrumentationSession secondaryScope;
   /**
    * Passed with STRINGS[1] to the MethodMatchRule that binds SecondaryInterceptor on the default
    * path of registerSecondaryRules.
    */
   public static final String secondaryRootName;
   /**
    * Passed with STRINGS[1] to the MethodMatchRule that binds PrimaryInterceptor on the default
    * path of registerPrimaryRules.
    */
   public static final String primaryRootName;
   /**
    * Replaced by init when it receives a non-empty array; init adds an equality class rule for
    * each entry.
    */
   public static String[] secondaryDefaultNames;
   /**
    * Replaced by init when it receives a non-empty array; bound on the default path of
    * registerPrimaryRules and removed in unregisterPrimaryRules.
    */
   public static String[] primaryDefaultNames;
   /**
    * Bound by registerPrimaryNames and addSecondaryInstanceRules; no method shown replaces it.
    */
   public static String[] instanceDefaultNames;
   public static String[] auxiliaryNamesA;
   public static String[] auxiliaryNamesB;
   /**
    * The eight references below start empty in the static block, so get() gives null until the
    * matching setter runs. Each is read at the next call that uses it.
    */
   private static AtomicReference<String[]> secondaryExtraClasses;
   private static AtomicReference<String[]> primaryExtraClasses;
   private static AtomicReference<String[]> primaryExtraNames;
   private static AtomicReference<String[]> secondaryExtraNames;
   private static AtomicReference<String[]> secondaryFixedClasses;
   private static AtomicReference<String[]> primaryFixedClasses;
   private static AtomicReference<String[]> primaryFixedNames;
   private static AtomicReference<String[]> secondaryFixedNames;
   /**
    * Read only by start.
    */
   private static volatile boolean enabled;
   /**
    * Decoded strings looked up by index: indexes 0, 1, 3 and 12 feed match rules, the others are
    * log messages.
    */
   private static final String[] STRINGS;

   public static void init(InstrumentationContext context, String[] secondaryNames, String[] primaryNames) {
      // Read once per call; when set, each loop in the method stops after its first element.
      boolean flag = AgentFlags.controlFlag;
      agentController = context;
      // The scopes wrap the context, so they are built after agentController is assigned.
      primaryScope = new InstrumentationSession(log, agentController, true);
      secondaryScope = new InstrumentationSession(log, agentController, true);
      // Each interceptor instance is registered with the boot registry before any binding that
      // names its class is added.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new InstanceInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SecondaryInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PrimaryInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CollectionInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CollectionEventInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountInterceptor());
      // Null or empty arguments keep the lists built in the static block.
      if (null != secondaryNames && secondaryNames.length > 0) {
         secondaryDefaultNames = secondaryNames;
      }

      if (null != primaryNames && primaryNames.length > 0) {
         primaryDefaultNames = primaryNames;
      }

      String[] names = secondaryDefaultNames;
      int count = names.length;
      int index = 0;

      while(index < count) {
         String name = names[index];
         // Only the secondary defaults get class rules here; the primary defaults get method
         // bindings in registerPrimaryRules.
         agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
         ++index;
         if (flag) {
            break;
         }
      }

   }

   /**
    * Affects only later calls to start.
    */
   public static void setEnabled(boolean value) {
      enabled = value;
   }

   /**
    * Each setter replaces the whole array atomically; null clears the list, and the new value is
    * used from the next call that reads it.
    */
   public static void setSecondaryExtraClasses(String[] values) {
      secondaryExtraClasses.set(values);
   }

   public static void setPrimaryExtraNames(String[] values) {
      primaryExtraNames.set(values);
   }

   public static void setPrimaryExtraClasses(String[] values) {
      primaryExtraClasses.set(values);
   }

   public static void setSecondaryExtraNames(String[] values) {
      secondaryExtraNames.set(values);
   }

   /**
    * When controlFlag is false, a non-empty fixed list replaces the root, default and extra
    * bindings in registerSecondaryRules.
    */
   public static void setSecondaryFixedClasses(String[] values) {
      secondaryFixedClasses.set(values);
   }

   /**
    * When controlFlag is false, a non-empty fixed list replaces the root, default and extra
    * bindings in registerPrimaryRules.
    */
   public static void setPrimaryFixedClasses(String[] values) {
      primaryFixedClasses.set(values);
   }

   /**
    * When controlFlag is false, a non-empty list replaces the STRINGS[3] criteria binding and the
    * extra names in addPrimaryInstanceRules.
    */
   public static void setPrimaryFixedNames(String[] values) {
      primaryFixedNames.set(values);
   }

   /**
    * When controlFlag is false, a non-empty list replaces the STRINGS[12] criteria binding and the
    * extra names in addSecondaryOverrideRules.
    */
   public static void setSecondaryFixedNames(String[] values) {
      secondaryFixedNames.set(values);
   }

   public static void start() {
      // With enabled set, start only logs; otherwise it installs the rules.
      if (enabled) {
         log.info(STRINGS[7] + NameFormatter.propertyName + STRINGS[8]);
      } else {
         log.info(STRINGS[6]);

         try {
            // The three register steps all add to primaryScope between begin and commit, so their
            // bindings are committed together.
            primaryScope.begin();
            registerSecondaryRules();
            registerPrimaryRules();
            registerPrimaryNames();
            primaryScope.commit();
         } catch (com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException exception) {
            exception.log(log, MemoryCollectionRules.class.getSimpleName() + STRINGS[9]);
         }

      }
   }

   private static void registerPrimaryNames() {
      boolean flag = AgentFlags.controlFlag;
      String[] names = instanceDefaultNames;
      int count = names.length;
      int index = 0;

      while(index < count) {
         String name = names[index];
         // Binds PrimaryInterceptor to the STRINGS[1] method of each instanceDefaultNames entry,
         // without a class rule.
         InterceptorBinding binding = new InterceptorBinding(new MethodMatchRule(name, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), PrimaryInterceptor.class);
         binding.markRetransform();
         primaryScope.addBinding(binding);
         ++index;
         if (flag) {
            break;
         }
      }

   }

   private static void registerPrimaryRules() {
      boolean flag = AgentFlags.controlFlag;
      String[] fixedClasses = primaryFixedClasses.get();
      String[] names;
      int count;
      int index;
      String name;
      InterceptorBinding binding;
      // A non-empty fixed list is used instead of the defaults: each fixed class gets an equality
      // class rule and a binding. When controlFlag is false the method then returns, so the root,
      // default and extra bindings are skipped; e.g. fixed {A, B} gives rules and bindings for A
      // and B only.
      if (null != fixedClasses && fixedClasses.length > 0) {
         names = fixedClasses;
         count = fixedClasses.length;
         index = 0;

         while(index < count) {
            name = names[index];
            agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
            binding = new InterceptorBinding(new MethodMatchRule(name, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), PrimaryInterceptor.class);
            binding.markRetransform();
            primaryScope.addBinding(binding);
            ++index;
            if (flag) {
               break;
            }
         }

         if (!flag) {
            return;
         }
      }

      // Default path: a STARTSWITH class rule on STRINGS[0], the root binding, then one binding
      // per default name; the defaults get no class rule here.
      agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));
      InterceptorBinding rootBinding = new InterceptorBinding(new MethodMatchRule(primaryRootName, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), PrimaryInterceptor.class);
      rootBinding.markRetransform();
      primaryScope.addBinding(rootBinding);
      names = primaryDefaultNames;
      count = names.length;
      index = 0;

      while(index < count) {
         name = names[index];
         binding = new InterceptorBinding(new MethodMatchRule(name, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), PrimaryInterceptor.class);
         binding.markRetransform();
         primaryScope.addBinding(binding);
         ++index;
         if (flag) {
            break;
         }
      }

      // Extras are added on top of the defaults, each with its own class rule; a null list adds
      // none.
      String[] extraClasses = primaryExtraClasses.get();
      String[] extraNames;
      int extraCount;
      String extraName;
      InterceptorBinding extraBinding;
      if (extraClasses != null) {
         extraNames = extraClasses;
         extraCount = extraClasses.length;
         int extraIndex = 0;

         while(extraIndex < extraCount) {
            extraName = extraNames[extraIndex];
            agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, extraName)));
            extraBinding = new InterceptorBinding(new MethodMatchRule(extraName, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), PrimaryInterceptor.class);
            extraBinding.markRetransform();
            primaryScope.addBinding(extraBinding);
            ++extraIndex;
            if (flag) {
               break;
            }
         }
      }

   }

   private static void registerSecondaryRules() {
      boolean flag = AgentFlags.controlFlag;
      // Mirrors registerPrimaryRules for SecondaryInterceptor, using the secondary lists; its
      // bindings also go into primaryScope.
      String[] fixedClasses = secondaryFixedClasses.get();
      String[] names;
      int count;
      int index;
      String name;
      // Same fixed-list shortcut as registerPrimaryRules.
      if (null != fixedClasses && fixedClasses.length > 0) {
         names = fixedClasses;
         count = fixedClasses.length;
         index = 0;

         while(index < count) {
            name = names[index];
            agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new MethodMatchRule(name, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), SecondaryInterceptor.class);
            binding.markRetransform();
            primaryScope.addBinding(binding);
            ++index;
            if (flag) {
               break;
            }
         }

         if (!flag) {
            return;
         }
      }

      agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));
      InterceptorBinding rootBinding = new InterceptorBinding(new MethodMatchRule(secondaryRootName, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), SecondaryInterceptor.class);
      rootBinding.markRetransform();
      primaryScope.addBinding(rootBinding);
      // No class rules for the defaults here; init already added them.
      names = secondaryDefaultNames;
      count = names.length;
      index = 0;

      while(index < count) {
         name = names[index];
         InterceptorBinding defaultBinding = new InterceptorBinding(new MethodMatchRule(name, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), SecondaryInterceptor.class);
         defaultBinding.markRetransform();
         primaryScope.addBinding(defaultBinding);
         ++index;
         if (flag) {
            break;
         }
      }

      // Extras get a class rule and a binding each, on the default path only.
      String[] extraClasses = secondaryExtraClasses.get();
      String[] extraNames;
      int extraCount;
      String extraName;
      InterceptorBinding extraBinding;
      if (extraClasses != null) {
         extraNames = extraClasses;
         extraCount = extraClasses.length;
         int extraIndex = 0;

         while(extraIndex < extraCount) {
            extraName = extraNames[extraIndex];
            agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, extraName)));
            extraBinding = new InterceptorBinding(new MethodMatchRule(extraName, new StringMatch(StringMatchType.EQUALS, STRINGS[1])), SecondaryInterceptor.class);
            extraBinding.markRetransform();
            primaryScope.addBinding(extraBinding);
            ++extraIndex;
            if (flag) {
               break;
            }
         }
      }

   }

   public static void stop() {
      log.info(STRINGS[14]);

      try {
         // begin and commit run with no bindings added between them, before any class rule is
         // removed.
         primaryScope.begin();
         primaryScope.commit();
         // The removals run only if that commit did not throw.
         unregisterSecondaryRules();
         unregisterPrimaryRules();
         cleanup();
      } catch (com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException exception) {
         exception.log(log, MemoryCollectionRules.class.getSimpleName() + STRINGS[13]);
      }

   }

   public static void unregisterSecondaryRules() {
      boolean flag = AgentFlags.controlFlag;
      // Each removal builds a new rule with the same match as the one that was added.
      agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));
      String[] names = secondaryDefaultNames;
      int count = names.length;
      int index = 0;

      while(index < count) {
         String name = names[index];
         agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
         ++index;
         if (flag) {
            break;
         }
      }

      String[] extraClasses = secondaryExtraClasses.get();
      String[] extraNames;
      int extraCount;
      String extraName;
      // A null extras list is skipped; a fixed list is removed whenever it is non-null, whichever
      // path registration took.
      if (extraClasses != null) {
         extraNames = extraClasses;
         extraCount = extraClasses.length;
         int extraIndex = 0;

         while(extraIndex < extraCount) {
            extraName = extraNames[extraIndex];
            agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, extraName)));
            ++extraIndex;
            if (flag) {
               break;
            }
         }
      }

      String[] fixedClasses = secondaryFixedClasses.get();
      if (null != fixedClasses) {
         String[] fixedNames = fixedClasses;
         int fixedCount = fixedClasses.length;
         int fixedIndex = 0;

         while(fixedIndex < fixedCount) {
            String fixedName = fixedNames[fixedIndex];
            agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, fixedName)));
            ++fixedIndex;
            if (flag) {
               break;
            }
         }
      }

   }

   public static void unregisterPrimaryRules() {
      boolean flag = AgentFlags.controlFlag;
      agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));
      String[] names = primaryDefaultNames;
      int count = names.length;
      int index = 0;

      while(index < count) {
         String name = names[index];
         agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
         ++index;
         if (flag) {
            break;
         }
      }

      // Extras and fixed classes are removed whichever path registerPrimaryRules took.
      String[] extraClasses = primaryExtraClasses.get();
      String[] extraNames;
      int extraCount;
      String extraName;
      if (extraClasses != null) {
         extraNames = extraClasses;
         extraCount = extraClasses.length;
         int extraIndex = 0;

         while(extraIndex < extraCount) {
            extraName = extraNames[extraIndex];
            agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, extraName)));
            ++extraIndex;
            if (flag) {
               break;
            }
         }
      }

      String[] fixedClasses = primaryFixedClasses.get();
      if (null != fixedClasses) {
         String[] fixedNames = fixedClasses;
         int fixedCount = fixedClasses.length;
         int fixedIndex = 0;

         while(fixedIndex < fixedCount) {
            String fixedName = fixedNames[fixedIndex];
            agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, fixedName)));
            ++fixedIndex;
            if (flag) {
               break;
            }
         }
      }

   }

   public static void cleanup() {
   }

   public static void startCapture(boolean retransform) {
      log.info(STRINGS[5]);
      // The switch is cleared before the try, so constructors still woven from an earlier capture
      // track objects again even if adding the new bindings fails.
      FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(false);
      // The STARTSWITH rule on STRINGS[0] is added before the scope opens.
      agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));

      try {
         secondaryScope.begin();
         // One matcher serves all the capture bindings: public constructors only.
         InstanceMatcher matcher = new InstanceMatcher(true, true);
         // The three adders fill secondaryScope in this order, and one commit applies them
         // together.
         addPrimaryInstanceRules(matcher, retransform);
         addSecondaryOverrideRules(matcher, retransform);
         addSecondaryInstanceRules(matcher, retransform);
         secondaryScope.commit();
      } catch (com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException exception) {
         exception.log(log, MemoryCollectionRules.class.getSimpleName() + STRINGS[4]);
      }

   }

   private static void addSecondaryInstanceRules(MatcherBase matcher, boolean retransform) {
      boolean flag = AgentFlags.controlFlag;
      String[] names = instanceDefaultNames;
      int count = names.length;
      int index = 0;

      while(index < count) {
         String name = names[index];
         // Binds InstanceInterceptor to the matcher's methods of each instanceDefaultNames entry,
         // with no class rule; markRetransform is called only when retransform is true.
         InterceptorBinding binding = new InterceptorBinding(new MethodMatchRule(name, matcher), InstanceInterceptor.class);
         if (retransform) {
            binding.markRetransform();
         }

         secondaryScope.addBinding(binding);
         ++index;
         if (flag) {
            break;
         }
      }

   }

   private static void flush() {
   }

   private static void addPrimaryInstanceRules(MatcherBase matcher, boolean retransform) {
      boolean flag = AgentFlags.controlFlag;
      String[] fixedNames = primaryFixedNames.get();
      String[] names;
      int count;
      int index;
      String name;
      InterceptorBinding binding;
      // As in registerPrimaryRules, when controlFlag is false a non-empty fixed list replaces the
      // criteria binding and the extra names.
      if (null != fixedNames && fixedNames.length > 0) {
         names = fixedNames;
         count = fixedNames.length;
         index = 0;

         while(index < count) {
            name = names[index];
            agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
            binding = new InterceptorBinding(new MethodMatchRule(name, matcher), InstanceInterceptor.class);
            if (retransform) {
               binding.markRetransform();
            }

            secondaryScope.addBinding(binding);
            ++index;
            if (flag) {
               break;
            }
         }

         if (!flag) {
            return;
         }
      }

      agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));
      // A ClassMatchRule2 on STRINGS[3] with the matcher, narrowed by three filters: an equal
      // name, TypeFilter (documented in CollectionTypes as limited to its names) and ClassFilter.
      MatchCriteria2 criteria = new ClassMatchRule2(STRINGS[3], matcher);
      criteria.addFilter(new NameMatchFilter(new StringMatch(StringMatchType.EQUALS, STRINGS[3])));
      criteria.addFilter(new TypeFilter());
      criteria.addFilter(new com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter());
      InterceptorBinding criteriaBinding = new InterceptorBinding(criteria, InstanceInterceptor.class);
      if (retransform) {
         criteriaBinding.markRetransform();
      }

      secondaryScope.addBinding(criteriaBinding);
      // Each extra name adds an equality class rule and a binding; a null list adds none.
      String[] extraNamesList = primaryExtraNames.get();
      String[] extraNames;
      int extraCount;
      String extraName;
      InterceptorBinding extraBinding;
      if (extraNamesList != null) {
         extraNames = extraNamesList;
         extraCount = extraNamesList.length;
         int extraIndex = 0;

         while(extraIndex < extraCount) {
            extraName = extraNames[extraIndex];
            agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, extraName)));
            extraBinding = new InterceptorBinding(new MethodMatchRule(extraName, matcher), InstanceInterceptor.class);
            if (retransform) {
               extraBinding.markRetransform();
            }

            secondaryScope.addBinding(extraBinding);
            ++extraIndex;
            if (flag) {
               break;
            }
         }
      }

   }

   private static void addSecondaryOverrideRules(MatcherBase matcher, boolean retransform) {
      boolean flag = AgentFlags.controlFlag;
      // Same steps as addPrimaryInstanceRules, with the secondary fixed and extra names and
      // STRINGS[12].
      String[] fixedNames = secondaryFixedNames.get();
      String[] names;
      int count;
      int index;
      String name;
      InterceptorBinding binding;
      if (null != fixedNames && fixedNames.length > 0) {
         names = fixedNames;
         count = fixedNames.length;
         index = 0;

         while(index < count) {
            name = names[index];
            agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
            binding = new InterceptorBinding(new MethodMatchRule(name, matcher), InstanceInterceptor.class);
            if (retransform) {
               binding.markRetransform();
            }

            secondaryScope.addBinding(binding);
            ++index;
            if (flag) {
               break;
            }
         }

         if (!flag) {
            return;
         }
      }

      agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));
      MatchCriteria2 criteria = new ClassMatchRule2(STRINGS[12], matcher);
      criteria.addFilter(new NameMatchFilter(new StringMatch(StringMatchType.EQUALS, STRINGS[12])));
      criteria.addFilter(new TypeFilter());
      criteria.addFilter(new com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter());
      InterceptorBinding criteriaBinding = new InterceptorBinding(criteria, InstanceInterceptor.class);
      if (retransform) {
         criteriaBinding.markRetransform();
      }

      secondaryScope.addBinding(criteriaBinding);
      String[] extraNamesList = secondaryExtraNames.get();
      String[] extraNames;
      int extraCount;
      String extraName;
      InterceptorBinding extraBinding;
      if (extraNamesList != null) {
         extraNames = extraNamesList;
         extraCount = extraNamesList.length;
         int extraIndex = 0;

         while(extraIndex < extraCount) {
            extraName = extraNames[extraIndex];
            agentController.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, extraName)));
            extraBinding = new InterceptorBinding(new MethodMatchRule(extraName, matcher), InstanceInterceptor.class);
            if (retransform) {
               extraBinding.markRetransform();
            }

            secondaryScope.addBinding(extraBinding);
            ++extraIndex;
            if (flag) {
               break;
            }
         }
      }

   }

   public static void stopInstanceCapture() {
      log.info(STRINGS[10]);

      try {
         // As in stop, secondaryScope is committed empty first; a failure there skips the
         // removals.
         secondaryScope.begin();
         secondaryScope.commit();
         // The first call removes the primary extra and fixed names, the second the secondary
         // ones; together they cover every name rule the capture adders added. A fixed list is
         // walked only when it is non-empty.
         unregisterSecondaryInstanceRules();
         unregisterPrimaryInstanceRules();
         flush();
      } catch (com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException exception) {
         exception.log(log, MemoryCollectionRules.class.getSimpleName() + STRINGS[11]);
      }

   }

   public static void disableCapture() {
      log.info(STRINGS[2]);
      // Leaves bindings and class rules in place; InstanceInterceptor returns at once while the
      // switch is set, until startCapture clears it.
      FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(true);
   }

   private static void unregisterSecondaryInstanceRules() {
      boolean flag = AgentFlags.controlFlag;
      agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));
      String[] extraNames = primaryExtraNames.get();
      String[] names;
      int count;
      int index;
      String name;
      if (extraNames != null) {
         names = extraNames;
         count = extraNames.length;
         index = 0;

         while(index < count) {
            name = names[index];
            agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
            if (flag) {
               break;
            }
         }
      }

      String[] fixedNames = primaryFixedNames.get();
      if (null != fixedNames && fixedNames.length > 0) {
         names = fixedNames;
         count = fixedNames.length;
         index = 0;

         while(index < count) {
            name = names[index];
            agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
            if (flag) {
               break;
            }
         }
      }

   }

   private static void unregisterPrimaryInstanceRules() {
      boolean flag = AgentFlags.controlFlag;
      agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, STRINGS[0])));
      String[] extraNames = secondaryExtraNames.get();
      String[] names;
      int count;
      int index;
      String name;
      if (extraNames != null) {
         names = extraNames;
         count = extraNames.length;
         index = 0;

         while(index < count) {
            name = names[index];
            agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
            if (flag) {
               break;
            }
         }
      }

      String[] fixedNames = secondaryFixedNames.get();
      if (null != fixedNames && fixedNames.length > 0) {
         names = fixedNames;
         count = fixedNames.length;
         index = 0;

         while(index < count) {
            name = names[index];
            agentController.getClassRules().removeRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
            if (flag) {
               break;
            }
         }
      }

   }

   // First stage of the string table decoding: single characters get an extra XOR.
   private static char[] prepare(String value) {
      // Works on the fresh array from toCharArray and returns it; strings of any length other than
      // one pass through unchanged.
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ '0');
      }

      return chars;
   }

   // Second stage: XOR with a five-value repeating key.
   private static String decode(char[] chars) {
      // XORs each char in place, choosing the key by position modulo 5, so the same pass over its
      // output restores the input. The result is interned, so equal decoded strings are the same
      // instance.
      int length = chars.length;
      char[] buffer = chars;
      int index = 0;

      while(length > index) {
         char[] target = buffer;
         int key;
         switch(index % 5) {
         case 0:
            key = 24;
            break;
         case 1:
            key = 118;
            break;
         case 2:
            key = 14;
            break;
         case 3:
            key = 12;
            break;
         default:
            key = 48;
         }

         target[index] = (char)(target[index] ^ key);
         ++index;
      }

      return (new String(buffer)).intern();
   }

   static {
      // Runs once at class load, so the final fields and STRINGS are set before any method can use
      // them.
      String[] strings = new String[15];
      primaryRootName = decode(prepare(""));
      secondaryRootName = decode(prepare(""));
      strings[0] = decode(prepare(""));
      strings[1] = decode(prepare(""));
      strings[2] = decode(prepare(""));
      strings[3] = decode(prepare(""));
      strings[4] = decode(prepare(""));
      strings[5] = decode(prepare(""));
      strings[6] = decode(prepare(""));
      strings[7] = decode(prepare(""));
      strings[8] = decode(prepare(""));
      strings[9] = decode(prepare(""));
      strings[10] = decode(prepare(""));
      strings[11] = decode(prepare(""));
      strings[12] = decode(prepare(""));
      strings[13] = decode(prepare(""));
      strings[14] = decode(prepare(""));
      STRINGS = strings;
      log = Logger.getLogger(decode(prepare("")));
      // These defaults hold until init replaces the secondary or primary ones.
      secondaryDefaultNames = new String[]{decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};
      primaryDefaultNames = new String[]{decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};
      instanceDefaultNames = new String[]{decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};
      auxiliaryNamesA = new String[]{decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};
      auxiliaryNamesB = new String[]{decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};
      // The extra and fixed lists stay null until their setters run, and the register and
      // unregister methods then treat them as absent.
      secondaryExtraClasses = new AtomicReference<>();
      primaryExtraClasses = new AtomicReference<>();
      primaryExtraNames = new AtomicReference<>();
      secondaryExtraNames = new AtomicReference<>();
      secondaryFixedClasses = new AtomicReference<>();
      primaryFixedClasses = new AtomicReference<>();
      primaryFixedNames = new AtomicReference<>();
      secondaryFixedNames = new AtomicReference<>();
      // start installs rules until setEnabled(true) is called.
      enabled = false;
   }
}
