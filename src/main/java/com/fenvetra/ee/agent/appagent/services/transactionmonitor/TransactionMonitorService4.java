/*
 * Installs bytecode-instrumentation rules that attach TransactionInterceptor,
 * EjbTransactionInterceptor or JrmpExitPointInterceptor to matched classes and methods, and keeps
 * those rules in step with configuration changes. The call order is fixed: initialize stores the
 * properties and builds the shared CallLimits, configure stores the engine and creates the five
 * InstrumentationSessions, and then instrument installs each rule group in its own
 * begin/addBinding/commit session. After that, servicePropertyChanged updates the include list,
 * excluded services, entry points and limits. onClassSetChanged binds and retransforms classes
 * reported under the STRINGS[7] label. Every binding shares the same CallLimits instance and the
 * same static matcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallLimits;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NamedCallSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixCallSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.JrmpExitPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts in three callback roles: the property listener registered in initialize, the class-set
 * listener registered in configure, and an entry point handler that forwards its handler and
 * config lookups to the EJB handler kept by TransactionMonitorService3.
 */
public class TransactionMonitorService4 extends TransactionMonitorBase implements EntryPointHandler, ServicePropertyListener, ClassSetChangeListener {

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Null until configure runs; every install method and onClassSetChanged reach the session
     * objects and the interceptor registry through it.
     */
    private InstrumentationContext engine;
    private SnapshotManager snapshotContext;
    /**
     * Volatile so that a replacement made through setServiceEndpoints is seen by the next
     * isEndpointActive check, which may run on another thread.
     */
    private volatile ServiceEndpointMatchRules serviceEndpoints;

    public static final MatcherBase nullInterceptor = new DefaultMatcher();

    /**
     * Shared matcher passed to every suffix, class and method rule built in this class, including
     * the per-class rules added in onClassSetChanged.
     */
    public static final MatcherBase interceptor = new ExcludedClassFilter2();


    /**
     * Each rule group has its own session so that each commits on its own. Each install method
     * catches its own InstrumentationException, so one failed group is logged and the groups after
     * it are still installed.
     */
    private InstrumentationSession includeRules;
    private InstrumentationSession classRules;
    private InstrumentationSession httpRules;
    private InstrumentationSession annotationRules;
    private InstrumentationSession rmiRules;

    /**
     * Taken from ConfigData in initialize; installIncludedRules reads the include lists from it
     * and servicePropertyChanged writes new include values into it before reinstalling.
     */
    private Map<String, String> properties;
    private static final String rmiMethodName = xorDecode(toXorChars(""));
    /**
     * The five parameter types of the signature that installRmiRules builds for its single RMI
     * method rule.
     */
    private static final String[] rmiArgTypes = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")) };


    /**
     * Key of the first include list; installIncludedRules merges its value with the value stored
     * under STRINGS[8].
     */
    public static final String includeKey = xorDecode(toXorChars(""));
    private volatile TransactionMatchPointConfig matchPointConfig;

    /**
     * BackendMatchFilter receives this AtomicReference itself rather than a list, so a whole-list
     * swap in servicePropertyChanged reaches a filter that was created earlier. Starts empty.
     */
    private final AtomicReference<List<String>> excludedServices = new AtomicReference<List<String>>(Collections.<String>emptyList());
    /**
     * Starts with three default entries and is swapped as a whole, the same way as
     * excludedServices.
     */
    private final AtomicReference<List<String>> entryPoints = new AtomicReference<List<String>>(Arrays.asList(STRINGS[18], STRINGS[17], STRINGS[16]));

    /**
     * Seeded from TransactionMonitorService3 in initialize, then replaced by
     * servicePropertyChanged; the current value serves as the fallback when a new value is parsed.
     */
    private volatile int callChainLimit;
    private volatile int dataLimit;

    /**
     * One instance is set on every binding. Limit changes go through its setters on this same
     * object rather than through a new CallLimits, so no binding has to be rebuilt to receive
     * them.
     */
    private CallLimits sizeLimiter;

    /**
     * Must run before configure and instrument, because the sizeLimiter and properties that every
     * install method uses are set only here.
     */
    public void initialize(ConfigData cd, IConfigManager configManager) {
        this.properties = cd.getProperties();
        this.callChainLimit = TransactionMonitorService3.getMaxSegments();
        this.dataLimit = TransactionMonitorService3.getMaxEntryPoints();
        // For example, if getMaxSegments gives 20 and getMaxEntryPoints gives 50, the limiter
        // starts as (20, 50): the first value is later changed through setMaxCallGraphDepth and
        // the second through setMaxExitCalls.
        sizeLimiter = new CallLimits(
                callChainLimit,
                dataLimit);
        String[] keys = new String[]{
                STRINGS[8],
                STRINGS[10],
                STRINGS[13],
                STRINGS[9],
                STRINGS[11],
        };
        
        // The five keys registered here are exactly the property names that servicePropertyChanged
        // checks.
        configManager.registerConfigPropertyChangeListener(STRINGS[12], keys, this);
    }

    /**
     * Must run before instrument, since the sessions created here are used by every install
     * method. The interceptor class is bound before any binding that names it is committed.
     */
    public void configure(InstrumentationContext engine, SnapshotManager snapshot, TransactionMatchPointConfig matchPointConfig, ServiceEndpointMatchRules serviceEndpoints) {
        int counter = AgentFlags.counter;
        this.engine = engine;
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpoints = serviceEndpoints;
        // Wrap the SnapshotManager in a SnapshotContext
        this.snapshotContext = snapshot;
        // Register the transaction interceptor class and listen for added class names.
    	InterceptorClassRegistryBoot.bindClass(TransactionInterceptor.class.getName(), TransactionInterceptor.class);
        // This label is the one that onClassSetChanged accepts and the one set as the type of the
        // HTTP bindings, so class names reported under it lead to new TransactionInterceptor
        // bindings.
        engine.getClassSetRegistry().addListener(STRINGS[7], this);

        StringMatchRegistrar.register(engine);

        includeRules = new InstrumentationSession(logger, this.engine);
        classRules = new InstrumentationSession(logger, this.engine);
        httpRules = new InstrumentationSession(logger, this.engine);
        annotationRules = new InstrumentationSession(logger, this.engine);
        rmiRules = new InstrumentationSession(logger, this.engine);

        if(AgentFlags.enabled){
          counter++;
          AgentFlags.counter = counter;
        }
    }

    /**
     * Nothing is installed unless the match point config is enabled, an endpoint rule exists, or
     * isAlwaysInstrumented holds. The groups are then installed in a fixed order, each committed
     * independently.
     */
    public void instrument() {
        if (matchPointConfig.isEnabled() || isEndpointActive() || isAlwaysInstrumented()) {

            installClassRules();
            installHttpRules();
            installAnnotationRules();
            installRmiRules();
            installIncludedRules();
        }
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setServiceEndpoints(ServiceEndpointMatchRules serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
    }


    private void registerInterceptors() {
        SuffixCallSite interceptor3 = new SuffixCallSite(STRINGS[2]);
        BciContext context3 = new BciContext(interceptor3, new EjbExitCallHandler());
        engine.getInterceptorRegistry().register(context3);

        SuffixCallSite interceptor = new SuffixCallSite(STRINGS[1]);
        BciContext context = new BciContext(interceptor, new EjbExitCallHandler());
        engine.getInterceptorRegistry().register(context);

        NamedCallSite interceptor2 = new NamedCallSite(STRINGS[0]);
        BciContext context2 = new BciContext(interceptor2, new EjbExitCallHandler());
        engine.getInterceptorRegistry().register(context2);

    }


    /**
     * Adds two suffix rules, for STRINGS[2] and STRINGS[1], to one session. An exception from any
     * step skips the remaining steps, including commit, and is logged under this class's simple
     * name.
     */
    private void installClassRules() {
        try {
            classRules.begin();
            SuffixMatchRule rule = new SuffixMatchRule(STRINGS[2], interceptor);
            InterceptorBinding binding = new InterceptorBinding(rule, TransactionInterceptor.class);
            binding.setCallLimits(sizeLimiter);
            classRules.addBinding(binding);

            SuffixMatchRule rule0 = new SuffixMatchRule(STRINGS[1], interceptor);
            InterceptorBinding binding0 = new InterceptorBinding(rule0, TransactionInterceptor.class);
            binding0.setCallLimits(sizeLimiter);
            classRules.addBinding(binding0);

            classRules.commit();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + STRINGS[19]);
        }
    }

    private void installHttpRules() {
        try {
            httpRules.begin();
            // Combines an ExcludedClassFilter built on this handler with the shared matcher. A
            // BackendMatchFilter is then set on it, holding the live entryPoints and
            // excludedServices references.
            ClassMatchRule2 rule = new ClassMatchRule2(STRINGS[0], new ExcludedClassFilter(this), interceptor);

            rule.setFilter(new BackendMatchFilter(this, entryPoints, excludedServices));
            InterceptorBinding binding = new InterceptorBinding(rule, TransactionInterceptor.class);

            // Tags the binding with the same label as the class-set listener; the two
            // ClassMatchRule3 bindings below get the same tag.
            binding.setType(STRINGS[7]);
            binding.setCallLimits(sizeLimiter);
            httpRules.addBinding(binding);

            ClassMatchRule3 rule0 = new ClassMatchRule3(STRINGS[32], interceptor);
            InterceptorBinding binding0 = new InterceptorBinding(rule0, TransactionInterceptor.class);
            binding0.setType(STRINGS[7]);
            binding0.setCallLimits(sizeLimiter);
            httpRules.addBinding(binding0);

            ClassMatchRule3 rule1 = new ClassMatchRule3(STRINGS[34], interceptor);
            InterceptorBinding binding1 = new InterceptorBinding(rule1, TransactionInterceptor.class);
            binding1.setType(STRINGS[7]);
            binding1.setCallLimits(sizeLimiter);
            httpRules.addBinding(binding1);
            httpRules.commit();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + STRINGS[33]);
        }
    }


    /**
     * Binds EjbTransactionInterceptor before building rules that name it. Each of the two
     * annotation names becomes a MethodMatchRule over the method names in STRINGS[3], and all of
     * them commit together.
     */
    private void installAnnotationRules() {
        int counter = AgentFlags.counter;
        try {
            annotationRules.begin();

            InterceptorClassRegistryBoot.bindClass(EjbTransactionInterceptor.class.getName(), EjbTransactionInterceptor.class);
            for(String annotation : new String[]{STRINGS[4], STRINGS[5]}){
              MethodMatchRule methodMatchRule = new MethodMatchRule(annotation, new String[]{STRINGS[3]});
              InterceptorBinding ib = new InterceptorBinding(methodMatchRule, EjbTransactionInterceptor.class);
              ib.setCallLimits(sizeLimiter);
              annotationRules.addBinding(ib);
              if (counter != 0){
                break;
              }
            }
            annotationRules.commit();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + STRINGS[6]);
        }
    }

    /**
     * Builds one method rule named rmiMethodName whose descriptor comes from a MethodSignature of
     * two strings and the five argument types, and binds JrmpExitPointInterceptor to it.
     */
    private void installRmiRules() {
        try {
            rmiRules.begin();

            InterceptorClassRegistryBoot.bindClass(JrmpExitPointInterceptor.class.getName(), JrmpExitPointInterceptor.class);

            MethodSignature sig = new MethodSignature(
                    STRINGS[29],
                    STRINGS[28],
                    rmiArgTypes);
            MethodMatchRule matchRule = new MethodMatchRule(
                    rmiMethodName,
                    MethodDescriptorFactory.create(sig));
            InterceptorBinding binding = new InterceptorBinding(matchRule, JrmpExitPointInterceptor.class);
            binding.setCallLimits(sizeLimiter);
            rmiRules.addBinding(binding);
            rmiRules.commit();

        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + STRINGS[27]);
        }
    }

    /**
     * The same gate as instrument is checked again here, because servicePropertyChanged also calls
     * this method when an include property changes.
     */
    private void installIncludedRules() {
        int counter = AgentFlags.counter;
        if (matchPointConfig.isEnabled() || isEndpointActive() || isAlwaysInstrumented()) {
            try {
                includeRules.begin();
                // A set, so a name present in both lists gets only one binding. For example, if
                // the lists give {a, b} and {b}, the session gets two bindings. HashSet order is
                // unspecified, so bindings are added in no particular order.
                Set<String> methods = new HashSet<String>();

                methods.addAll(StringUtils.splitToList(properties.get(includeKey)));
                methods.addAll(StringUtils.splitToList(properties.get(STRINGS[8])));
                for (String methodName : methods) {
                    // The guard skips building the message string when debug logging is off.
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[14] + methodName + "");
                    }
                    MethodMatchRule rule = new MethodMatchRule(methodName, interceptor);
                    InterceptorBinding binding = new InterceptorBinding(rule, TransactionInterceptor.class);
                    binding.setCallLimits(sizeLimiter);
                    includeRules.addBinding(binding);
                 if (counter != 0){
                    break;
                   }
                }
                includeRules.commit();
            } catch (InstrumentationException e) {
                e.log(logger, this.getClass().getSimpleName() + STRINGS[15]);
            }
        }
    }

    /**
     * Dispatches on the property name against the five keys registered in initialize; each branch
     * updates its own piece of state and logs the new value.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String newValue) {
        int counter = AgentFlags.counter;
        logger.info(STRINGS[21] + propertyName + STRINGS[22] + newValue + "");
        if (propertyName.equals(STRINGS[8])) {
            // The value is stored before the shutdown check, so it is recorded even when no
            // reinstall follows, and installIncludedRules reads it from properties.
            properties.put(propertyName, newValue);
            if (TransactionMonitorService3.getInstance().getShutdownMonitor().isShuttingDown()) {
                return;
            }
            installIncludedRules();
            if(counter == 0){
             return;
            }
        }
        if (propertyName.equals(STRINGS[10])) {
            List<String> list = StringUtils.splitToList(newValue, "");
            // An update that splits to nothing leaves the previous excluded list in place; only a
            // non-empty list replaces it.
            if (list != null && list.size() > 0) {
                excludedServices.set(list);
                logger.info(STRINGS[25] + list);
            }

            if(counter == 0){
              return;
            }

        }
        if (propertyName.equals(STRINGS[13])) {

          List<String> str = StringUtils.splitToList(newValue, "");

          // Same rule as for excluded services: the entry point list is replaced only by a
          // non-empty list, otherwise the raw value is just logged.
          if (str != null && str.size() > 0) {
                entryPoints.set(str);
              logger.info(STRINGS[23] + str);
              if (counter != 0) {
                  logger.info(STRINGS[26] + newValue + "");
              }
          }else{

              logger.info(STRINGS[26] + newValue + "");

          }
          if (counter == 0){
              return;
              }

        }
        if (propertyName.equals(STRINGS[9])) {
                // Example: with a current limit of 20 and a new value of "30", callChainLimit
                // becomes 30 and the shared limiter's call graph depth becomes 30. An unparsable
                // value falls back to the current limit.
                int newCallChainLimit = StringUtils.parseInt(newValue, callChainLimit);
                callChainLimit = newCallChainLimit;
                logger.info(STRINGS[20] + Integer.toString(newCallChainLimit));
                sizeLimiter.setMaxCallGraphDepth(this.callChainLimit);
            if(counter == 0){
                 return;
            }
        }
        if (propertyName.equals(STRINGS[11])) {

                // Same pattern for the second limit: the parsed value, or the current value as
                // fallback, is stored and then pushed into the shared limiter through
                // setMaxExitCalls.
                int newDataLimit = StringUtils.parseInt(newValue, dataLimit);
                this.dataLimit = newDataLimit;
                logger.info(STRINGS[24] + Integer.toString(newDataLimit));
                sizeLimiter.setMaxExitCalls(dataLimit);
        }
    }

    /**
     * Only class names reported under the STRINGS[7] label are handled. Each class gets its own
     * MethodMatchRule binding, registered directly with the interceptor registry rather than
     * through a session, and then only that class is retransformed. A failed retransform is logged
     * and does not undo the registration.
     */
    public void onClassSetChanged(String ruleLabel, Set<String> newClassNames) {
        int counter = AgentFlags.counter;
        if (ruleLabel.equals(STRINGS[7])) {
            for (String className : newClassNames) {
                logger.info(STRINGS[31] + className);
                MethodMatchRule rule = new MethodMatchRule(className, interceptor);
                InterceptorBinding binding = new InterceptorBinding(rule, TransactionInterceptor.class);
                binding.setType(STRINGS[7]);
                binding.setCallLimits(sizeLimiter);

                // add the interceptor binding to the list of interceptor bindings
                engine.getInterceptorRegistry().register(binding);

                // instrument the newly added class
                try {
                    // Retransforming applies the new binding to a class that is already loaded;
                    // classes loaded later would pick it up from the registry.
                    engine.retransform(new String[]{className});
                } catch (InstrumentationException e) {
                    e.log(logger, this.getClass().getSimpleName() + STRINGS[30]);
                }
                if(counter != 0){
                  return;
                }	
               }
        }
    }

    /** The detection of the EJB entry points: that of the entry handler that drives this one. */
    public InterceptorHandler getInterceptorHandler() {
        // Relies on TransactionMonitorService3 already holding an EJB entry point handler.
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.EJB).getInterceptorHandler();
    }

    /**
     * Same delegation as getInterceptorHandler, returning the EJB handler's config.
     */
    public ConfigSource getConfig() {
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.EJB).getConfig();
    }

    /**
     * False both before configure and when configure or setServiceEndpoints passed null.
     */
    private boolean isEndpointActive() {
        return null != serviceEndpoints && serviceEndpoints.hasAnyRules();
    }

    /**
     * Returns the characters of s unchanged, except that a one-character input has that single
     * character XORed once more before xorDecode applies its own key.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    // Decodes a string by XOR with a repeating five-character key.
    private static String xorDecode(char[] encoded) {
        // The array is changed in place, and the result is interned, so equal decoded strings
        // share one instance.
        int length = encoded.length;
        for (int i = 0; i < length; i++) {
            encoded[i] ^= xorMask(i);
        }
        return (new String(encoded)).intern();
    }

    /**
     * The index modulo 5 selects the key character; for example, index 7 gives 7 % 5 = 2, which is
     * case 2, and indices 4, 9 and so on fall through to the final return.
     */
    private static char xorMask(int index) {
        switch (index % 5) {
            case 0:
                return (char) 0x2b;
            case 1:
                return (char) 0x5a;
            case 2:
                return (char) 0x38;
            case 3:
                return (char) 0x7e;
        }
        return (char) 0x6d;
    }

    /**
     * Static fields initialize in declaration order, so this table and STRINGS exist only after
     * the static fields above, which therefore must not read STRINGS. Instance initializers such
     * as entryPoints run after class initialization, so they can read it.
     */
    private static final String[] stringTable = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };
    /**
     * Alias for stringTable; every STRINGS[n] lookup in this class reads the same array.
     */
    private static final String STRINGS[] = stringTable;
}
