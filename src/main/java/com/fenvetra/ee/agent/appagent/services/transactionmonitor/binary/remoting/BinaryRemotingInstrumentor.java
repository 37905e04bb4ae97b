/*
 * Registers bytecode interceptor bindings for Thrift message reads and writes and for a set of
 * Cassandra client calls, and keeps a static enabled switch in step with a configuration property.
 * The caller constructs the instance with a config manager, which subscribes it to property
 * changes. It then calls initialize, which creates the four InstrumentationSession objects, and
 * only after that registerInterceptors, which would otherwise dereference null sessions. Each
 * session goes through begin, one or more addBinding or add calls, and commit. Interceptor
 * instances are bound in FastInterceptorClassRegistryBoot before the bindings that name their
 * classes are added. Every string used as a match-rule argument, signature argument, log text or
 * config key is built once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHookBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InternalClassName;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraBatchMutateExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetCountExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetIndexedSlicesExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetRangeSlicesExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetSliceExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraInsertExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraKeyspaceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraMultigetCountExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraMultigetSliceExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraRemoveExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

/**
 * Implements ServicePropertyListener so the config manager can call servicePropertyChanged when a
 * subscribed property changes.
 */
public class BinaryRemotingInstrumentor implements ServicePropertyListener {

    public static final Short SHORT_MIN;
    public static final String label;
    private static final Logger logger;
    /**
     * Static and volatile, so all instances share one flag and other threads see the latest write.
     * In this class it is set only in the static initializer and in servicePropertyChanged.
     */
    public static volatile boolean enabled;
    public static final String cassandraPackage;
    /**
     * Holds thirty values filled in the static initializer. The register methods and log calls
     * index into it, so moving an entry changes which rule or message uses it.
     */
    private final static String[] strings;
    public static final String prefix;
    public static final String configKey;

    /**
     * The register methods each use one of these sessions. All four are null until initialize
     * creates them.
     */
    private InstrumentationSession bootstrapGroup;
    private InstrumentationSession entryGroup;
    private InstrumentationSession cassandraGroup;
    private InstrumentationSession serviceGroup;

    /**
     * Subscribes for changes of configKey under the service name strings[2]. This happens at
     * construction, before initialize has created any session.
     */
    public BinaryRemotingInstrumentor(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(strings[2], configKey, this);
    }

    public void initialize(InstrumentationContext ic, SnapshotManager snapshotContext,
                           TransactionMatchPointConfig config, ServiceEndpointMatchRules serviceEndpointMatchRules){

        // Reads the flag before the sessions are built. When AgentFlags.flipEnabled is set, the
        // flag is inverted from this saved value, so each call toggles it once: true becomes false
        // and false becomes true.
        boolean previousFlag = AgentFlags.flag;
        bootstrapGroup = new InstrumentationSession(logger, ic);
        entryGroup = new InstrumentationSession(logger, ic);
        cassandraGroup = new InstrumentationSession(logger, ic);
        serviceGroup = new InstrumentationSession(logger, ic);
        if (AgentFlags.flipEnabled) {
            AgentFlags.flag = !previousFlag;
        }

    }

    /**
     * Runs the four groups in a fixed order: bootstrap, entry, Cassandra, then service. Each group
     * has its own try block, so an InstrumentationException in one group is logged and the
     * remaining groups still register.
     */
    public void registerInterceptors() {

        registerBootstrapInterceptors();
        registerEntryInterceptors();
        registerCassandraInterceptors();
        registerServiceInterceptors();
    }

    private void registerBootstrapInterceptors() {
        try {
            bootstrapGroup.begin();

            // The three instances are bound before any binding that refers to their classes is
            // added to the session.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftMessageWriteBeginInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftBinaryProtocolCorrelationWriter());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftExitPointInterceptor());

            String matchPackage = strings[8];
            String messageBegin = strings[6];
            // The signature pairs the name strings[6] with a one-element parameter array holding
            // strings[7]. The rule limits it to matchPackage, which is strings[8].
            MethodSignature sig = new MethodSignature(messageBegin, new String[]{strings[7]});
            MethodMatchRule methodMatchRule = new MethodMatchRule(matchPackage, sig);

            Class interceptorClass = ThriftMessageWriteBeginInterceptor.class;
            InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatchRule, interceptorClass);
            // Unlike the two later bindings in this group, this one is not marked for retransform.
            bootstrapGroup.addBinding(interceptorBinding);

            String unassignedMessageInstruction = strings[4];
            // The empty array means this signature lists no parameters.
            MethodSignature sig4 = new MethodSignature(unassignedMessageInstruction, new String[]{});
            MethodMatchRule methodMatchRule4 = new MethodMatchRule(matchPackage, sig4);

            Class interceptorClass3 = ThriftBinaryProtocolCorrelationWriter.class;
            InterceptorBinding interceptorBinding3 = new InterceptorBinding(methodMatchRule4, interceptorClass3);
            interceptorBinding3.markRetransform();
            bootstrapGroup.addBinding(interceptorBinding3);


            // Combines four matchers: a class filter, a method-name suffix test on strings[3], a
            // ClassFilter and a MatcherBase.
            MatchCriteria2 bootstrapExitCrit = buildBootstrapPoint();
            InterceptorBinding interceptorBinding4 = new InterceptorBinding(bootstrapExitCrit, ThriftExitPointInterceptor.class);
            interceptorBinding4.markRetransform();
            bootstrapGroup.addBinding(interceptorBinding4);


            // Reached only if every earlier step succeeded. Any InstrumentationException skips the
            // commit and goes straight to the log call.
            bootstrapGroup.commit();
        } catch (InstrumentationException e) {
            // getClass returns the runtime class, so a subclass would log its own simple name,
            // followed by strings[5].
            e.log(logger, ((Object) this).getClass().getSimpleName() + strings[5]);
        }
    }

    private void registerServiceInterceptors() {
        try {
            serviceGroup.begin();

            // These ten indices, in the same order, are the ones registerCassandraInterceptors
            // pairs with its ten exit points. This rule therefore attaches ThriftInterceptor to
            // those same names within package strings[26].
            String[] cassandraInstructions = new String[] {strings[16], strings[15], strings[23], strings[18], strings[22], strings[24], strings[21], strings[9], strings[17], strings[13]};
            MethodMatchRule methodMatchRule = new MethodMatchRule(strings[26], cassandraInstructions);
            InterceptorBinding binding = new InterceptorBinding(methodMatchRule, ThriftInterceptor.class);
            binding.markRetransform();
            // ThriftInterceptor's class is bound to the registry in registerEntryInterceptors,
            // which registerInterceptors runs before this method.
            serviceGroup.addBinding(binding);

            serviceGroup.commit();
        } catch (InstrumentationException e) {
            e.log(logger, ((Object) this).getClass().getSimpleName() + strings[25]);
        }
    }

    private void registerCassandraInterceptors() {

        try {
            cassandraGroup.begin();

            // Each of the ten exit points follows the same three steps: bind an instance, build a
            // rule for one name in cassandraPackage, and add a binding marked for retransform.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetExitPoint());

            MethodMatchRule methodMatchRule = new MethodMatchRule(cassandraPackage, new String[] {strings[16]});
            Class interceptorClass1 = CassandraGetExitPoint.class;
            InterceptorBinding binding1 = new InterceptorBinding(methodMatchRule, interceptorClass1);
            binding1.markRetransform();
            cassandraGroup.addBinding(binding1);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraRemoveExitPoint());
            MethodMatchRule methodMatchRuleRemove = new MethodMatchRule(cassandraPackage, new String[] {strings[15]});
            InterceptorBinding binding2 = new InterceptorBinding(methodMatchRuleRemove, CassandraRemoveExitPoint.class);
            binding2.markRetransform();
            cassandraGroup.addBinding(binding2);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraInsertExitPoint());
            MethodMatchRule methodMatchRuleInsert = new MethodMatchRule(cassandraPackage, new String[] {strings[23]});
            InterceptorBinding binding3 = new InterceptorBinding(methodMatchRuleInsert, CassandraInsertExitPoint.class);
            binding3.markRetransform();
            cassandraGroup.addBinding(binding3);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetSliceExitPoint());
            MethodMatchRule methodMatchRuleGetSlice = new MethodMatchRule(cassandraPackage, new String[] {strings[18]});
            InterceptorBinding binding4 = new InterceptorBinding(methodMatchRuleGetSlice, CassandraGetSliceExitPoint.class);
            binding4.markRetransform();
            cassandraGroup.addBinding(binding4);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetCountExitPoint());
            MethodMatchRule methodMatchRuleGetCount = new MethodMatchRule(cassandraPackage, new String[] {strings[22]});
            InterceptorBinding binding5 = new InterceptorBinding(methodMatchRuleGetCount, CassandraGetCountExitPoint.class);
            binding5.markRetransform();
            cassandraGroup.addBinding(binding5);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraMultigetSliceExitPoint());
            MethodMatchRule methodMatchRuleMultiGetSlice = new MethodMatchRule(cassandraPackage, new String[] {strings[24]});
            InterceptorBinding binding6 = new InterceptorBinding(methodMatchRuleMultiGetSlice, CassandraMultigetSliceExitPoint.class);
            binding6.markRetransform();
            cassandraGroup.addBinding(binding6);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraMultigetCountExitPoint());
            MethodMatchRule methodMatchRuleMultiGetCount = new MethodMatchRule(cassandraPackage, new String[] {strings[21]});
            InterceptorBinding binding7 = new InterceptorBinding(methodMatchRuleMultiGetCount, CassandraMultigetCountExitPoint.class);
            binding7.markRetransform();
            cassandraGroup.addBinding(binding7);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetRangeSlicesExitPoint());
            MethodMatchRule methodMatchRuleGetRange = new MethodMatchRule(cassandraPackage, new String[] {strings[9]});
            InterceptorBinding binding8 = new InterceptorBinding(methodMatchRuleGetRange, CassandraGetRangeSlicesExitPoint.class);
            binding8.markRetransform();
            cassandraGroup.addBinding(binding8);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetIndexedSlicesExitPoint());
            MethodMatchRule methodMatchRuleGetIndexedSlices = new MethodMatchRule(cassandraPackage, new String[] {strings[17]});
            InterceptorBinding binding9 = new InterceptorBinding(methodMatchRuleGetIndexedSlices, CassandraGetIndexedSlicesExitPoint.class);
            binding9.markRetransform();
            cassandraGroup.addBinding(binding9);

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraBatchMutateExitPoint());
            MethodMatchRule methodMatchRuleBatchMutate = new MethodMatchRule(cassandraPackage, new String[] {strings[13]});
            InterceptorBinding binding10 = new InterceptorBinding(methodMatchRuleBatchMutate, CassandraBatchMutateExitPoint.class);
            binding10.markRetransform();
            cassandraGroup.addBinding(binding10);

             FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraKeyspaceInterceptor());

            String setKeySpace = strings[11];
            MethodSignature sig11 = new MethodSignature(setKeySpace, new String[]{strings[14]});
            // Matches the name strings[11] with a one-element parameter array holding strings[14],
            // within cassandraPackage.
            MethodMatchRule methodMatchRuleKeySpace = new MethodMatchRule(cassandraPackage, sig11);
            Class interceptorClass11 = CassandraKeyspaceInterceptor.class;

            InterceptorBinding interceptorBinding11 = new InterceptorBinding(methodMatchRuleKeySpace, interceptorClass11);
            // This is the only binding in this group that is not marked for retransform.
            cassandraGroup.addBinding(interceptorBinding11);

            InternalClassName ccInstructionRule = new InternalClassName(strings[12]);
            // Hooks the class named strings[12] using a DefaultMethodFilter and a plain
            // ClassFilter, and passes strings[20] and strings[10] as its two arrays. It goes into
            // the session through add rather than addBinding.
            ClassHookBinding mi = new ClassHookBinding(ccInstructionRule, new DefaultMethodFilter(),
                    new ClassFilter(), new String[]{strings[20]},
                    new String[]{strings[10]});

            cassandraGroup.add(mi);
            // Commits all ten exit-point bindings, the keyspace binding and the class hook
            // together.
            cassandraGroup.commit();
        } catch (InstrumentationException e) {
            e.log(logger, ((Object) this).getClass().getSimpleName() + strings[19]);
        }
    }

    @Override
    public void servicePropertyChanged(String service, String key, String value) {
        // Logs each call at info level, whatever the key.
        logger.info(strings[0] + key + strings[1] + value);

        if(configKey.equals(key)) {

            // parseBoolean gives true only for "true" in any letter case. Any other text,
            // including null, sets enabled to false.
            enabled = Boolean.parseBoolean(value);
        }
    }

    private void registerEntryInterceptors() {
        try {
            entryGroup.begin();

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftReadFieldBeginInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftBinaryProtocolCorrelationReaderInterceptor());

            // ThriftInterceptor is bound by class rather than as an instance. This happens before
            // registerServiceInterceptors adds its own rule for the same class.
            InterceptorClassRegistryBoot.bindClass(ThriftInterceptor.class.getName(), ThriftInterceptor.class);


            String matchPackage = strings[8];
            // Both read-side signatures have empty parameter arrays and use the same package as
            // the bootstrap write-side rules.
            MethodSignature readTCP = new MethodSignature(strings[28], new String[]{});
            MethodMatchRule readTCPMethodMatchRule = new MethodMatchRule(matchPackage, readTCP);
            Class interceptorClass2 = ThriftReadFieldBeginInterceptor.class;
            InterceptorBinding interceptorBinding2 = new InterceptorBinding(readTCPMethodMatchRule, interceptorClass2);
            interceptorBinding2.markRetransform();
            entryGroup.addBinding(interceptorBinding2);

            MethodSignature readTCP5 = new MethodSignature(strings[29], new String[]{});
            MethodMatchRule readTCPMethodMatchRule5 = new MethodMatchRule(matchPackage, readTCP5);
            Class interceptorClas5 = ThriftBinaryProtocolCorrelationReaderInterceptor.class;
            InterceptorBinding interceptorBinding5 = new InterceptorBinding(readTCPMethodMatchRule5, interceptorClas5);
            interceptorBinding5.markRetransform();
            entryGroup.addBinding(interceptorBinding5);

            // Uses the same name suffix as the bootstrap criteria, but with the Entry filter
            // classes.
            MatchCriteria2 entryExitCrit = buildEntryPointPoint();
            InterceptorBinding interceptorBinding4 = new InterceptorBinding(entryExitCrit, ThriftInterceptor.class);
            interceptorBinding4.markRetransform();
            entryGroup.addBinding(interceptorBinding4);



            // As in the other groups, commit is skipped if any earlier step threw.
            entryGroup.commit();
        } catch (InstrumentationException ex) {
            ex.log(logger, ((Object) this).getClass().getSimpleName() + strings[27]);
        }
    }

    /**
     * Assembles the parts in the order MatchCriteria2 takes them. createMethodMatcher supplies the
     * AbstractClassFilter (a BootstrapClassFilter), createClassMatcher the ClassFilter (a
     * BootstrapParameterRule), and createParameterCheck the MatcherBase.
     */
    private MatchCriteria2 buildBootstrapPoint() {
        AbstractClassFilter classFilter = createMethodMatcher();
        // With ENDSWITH, any method whose name ends in strings[3] qualifies, so one class can have
        // several matching methods.
        MethodNameMatcher methodCriterion = new MethodNameMatcher(new StringMatch(StringMatchType.ENDSWITH, strings[3]));
        ClassFilter classCriterion = createClassMatcher();
        MatcherBase scopedMatcher = createParameterCheck();

        return new MatchCriteria2(classFilter, methodCriterion,
                classCriterion, scopedMatcher);
    }

    private AbstractClassFilter createMethodMatcher() {

        // Returns a new filter on every call, so the bootstrap and entry criteria never share
        // matcher objects.
        return new BootstrapClassFilter();
    }

    private ClassFilter createClassMatcher() {
        return new BootstrapParameterRule();
    }

    private MatcherBase createParameterCheck() {
        return new BootstrapMatcher();
    }

    /**
     * Mirrors buildBootstrapPoint, with EntryClassFilter, EntryParameterRule and EntryMatcher in
     * the three non-name slots.
     */
    private MatchCriteria2 buildEntryPointPoint() {
        AbstractClassFilter classFilter = createEntryMethodMatcher();
        MethodNameMatcher methodCriterion = new MethodNameMatcher(new StringMatch(StringMatchType.ENDSWITH, strings[3]));
        ClassFilter classCriterion = createEntryClassMatcher();
        MatcherBase scopedMatcher = createEntryParameterCheck();

        return new MatchCriteria2(classFilter, methodCriterion,
                classCriterion, scopedMatcher);
    }

    private AbstractClassFilter createEntryMethodMatcher() {

        return new EntryClassFilter();
    }

    private ClassFilter createEntryClassMatcher() {
        return new EntryParameterRule();
    }

    private MatcherBase createEntryParameterCheck() {
        return new EntryMatcher();
    }

    // Splits an obfuscated literal into characters; a single character gets its own key.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        // Only length-one input gets this extra xor. A lone character is xored with 12 here and
        // with 18 at index 0 in decode, which is 30 overall.
        if (chars.length == 1) {
            chars[0] ^= 0xc;
        }
        return chars;
    }

    // Restores an obfuscated literal with a five-step xor key.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles every five characters. For example, index 7 gives 7 % 5 = 2 and key
            // 50, while index 10 wraps back to key 18.
            switch (index % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 12;
                    break;
            }
            // Writes into the caller's array in place rather than into a copy.
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the canonical instance, so equal decoded values share one String object.
        return new String(chars).intern();
    }

    static {
        // Sized for indices 0 through 29, each of which is assigned below before the array is
        // published through strings.
        String[] values = new String[30];
        cassandraPackage = decode(toChars(""));
        prefix = decode(toChars(""));
        configKey = decode(toChars(""));
        label = decode(toChars(""));
        values[0] = decode(toChars(""));
        values[1] = decode(toChars(""));
        values[2] = decode(toChars(""));
        values[3] = decode(toChars(""));
        values[4] = decode(toChars(""));
        values[5] = decode(toChars(""));
        values[6] = decode(toChars(""));
        values[7] = decode(toChars(""));
        values[8] = decode(toChars(""));
        values[9] = decode(toChars(""));
        values[10] = decode(toChars(""));
        values[11] = decode(toChars(""));
        values[12] = decode(toChars(""));
        values[13] = decode(toChars(""));
        values[14] = decode(toChars(""));
        values[15] = decode(toChars(""));
        values[16] = decode(toChars(""));
        values[17] = decode(toChars(""));
        values[18] = decode(toChars(""));
        values[19] = decode(toChars(""));
        values[20] = decode(toChars(""));
        values[21] = decode(toChars(""));
        values[22] = decode(toChars(""));
        values[23] = decode(toChars(""));
        values[24] = decode(toChars(""));
        values[25] = decode(toChars(""));
        values[26] = decode(toChars(""));
        values[27] = decode(toChars(""));
        values[28] = decode(toChars(""));
        values[29] = decode(toChars(""));
        strings = values;
        // -32768 is the smallest short value, autoboxed into the Short constant.
        SHORT_MIN = -32768;
        // The logger is created during class initialization, so it already exists when the
        // constructor or initialize first runs.
        logger = Logger.getLogger(decode(toChars("")));
        // Starts switched off. Only servicePropertyChanged with configKey and a true value turns
        // it on in this class.
        BinaryRemotingInstrumentor.enabled = false;
    }
}
