/*
 * Builds and installs bytecode interception rules for socket stream traffic. These cover the
 * getters that hand out a socket's input and output streams, read and write overloads on stream
 * classes, NIO channel read and write methods, and a further set of read/write method bindings. A
 * single lazily created instance reads its enabled switch in init. start stores the engine and
 * applies the initial rule set once through applyRules, which first registers exact-name exclude
 * overrides and then commits every binding in one InstrumentationSession batch. Later,
 * instrumentSocketInputStreamClass and instrumentSocketOutputStreamClass add bindings for further
 * concrete stream classes, and two name sets keep any class from being given read or write
 * bindings more than once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciMethodSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CompositeAdvice;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InternalClassName;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodAdvice;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringDescriptorUtil;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRuleProvider;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SocketRuleApplier implements TransactionRuleProvider, DoNotObfuscate
{
    /**
     * Names of input stream classes already given read bindings, guarded by locking on the set
     * itself. addReadSocketInputStreamInterceptorRules checks and fills it in one locked step, so
     * a second request for the same name yields no binding.
     */
    private final Set<String> setOfInputStreamClassesInstrumented;
    /**
     * Output-side counterpart of the set above, checked and filled in one locked step by
     * addWriteSocketOutputStreamInterceptorRules.
     */
    private final Set<String> setOfOutputStreamClassesInstrumented;
    private static final Logger logger;
    /**
     * Set by start before any rules are applied. applyExcludeOverride and createRuleApplier both
     * use it, so applyRules must not run before start has stored an engine.
     */
    private InstrumentationContext bciEngine;
    /**
     * Created lazily on the first applyRules(Collection) call and reused for every later batch; it
     * is only touched under the instance lock.
     */
    private InstrumentationSession ruleApplier;
    /**
     * True from the moment the session is created until the first batch on it has been processed.
     * applyRules(Collection) reads it to choose its begin path and clears it before committing.
     */
    private boolean isNewRuleSet;
    /**
     * Every exclude override rule registered with the engine's class rules. Whether a repeated
     * rule adds a second entry depends on ClassMatchRule's equals and hashCode, since this is a
     * synchronized HashSet.
     */
    final Set<ClassMatchRule> setOfExcludeOverrides;
    /**
     * One filter instance shared by every MatchCriteria2 this class builds.
     */
    private static final ClassFilter byteCodeClassFilter;
    /**
     * volatile so the unlocked null check in getInstance sees a fully constructed object published
     * by getInstanceSync.
     */
    private static volatile SocketRuleApplier instance;
    /**
     * Makes start apply the initial rules at most once. It is set after applyRules returns,
     * including when the commit failed with a caught InstrumentationException.
     */
    private boolean initialRulesApplied;
    /**
     * Defaults to false and is only changed by init; start applies nothing while it stays false.
     */
    private boolean enabled;
    // Obfuscated string constants, decoded when the class is loaded
    private static final String[] STRINGS = { decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")) };
    
    static {
        // Runs once at class load: creates the logger and the shared filter, then registers an
        // instance of nine interceptor classes with FastInterceptorClassRegistryBoot. The STRINGS
        // array is declared above this block, so it is already filled when this block runs.
        logger = Logger.getLogger(decode(prepare("")));
        byteCodeClassFilter = new ClassFilter();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketInputStreamGetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketOutputStreamGetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketInputReadInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketOutputWriteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NioChannelReadInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NioChannelWriteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NioChannelWriteArrayInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketStreamReadNpmInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketStreamWriteNpmInterceptor());
    }
    
    /**
     * Double-checked lazy singleton: the fast path reads the volatile field without locking, and
     * only a null result enters the synchronized getInstanceSync.
     */
    public static SocketRuleApplier getInstance() {
        if (SocketRuleApplier.instance == null) {
            getInstanceSync();
        }
        return SocketRuleApplier.instance;
    }
    
    /**
     * Rechecks under the class lock, so concurrent first callers create only one instance.
     */
    private static synchronized SocketRuleApplier getInstanceSync() {
        if (SocketRuleApplier.instance == null) {
            SocketRuleApplier.instance = new SocketRuleApplier();
        }
        return SocketRuleApplier.instance;
    }
    
    /**
     * Private, so the instance is reached only through getInstance. The exclude-override set is
     * wrapped as synchronized, while the two name sets are locked explicitly by the code that uses
     * them.
     */
    private SocketRuleApplier() {
        this.setOfInputStreamClassesInstrumented = new HashSet<String>();
        this.setOfOutputStreamClassesInstrumented = new HashSet<String>();
        this.setOfExcludeOverrides = Collections.synchronizedSet(new HashSet<ClassMatchRule>());
    }
    
    /**
     * Delegates with no config manager; the two-argument form never reads mgr.
     */
    @Override
    public void init(final ConfigData configData) {
        this.init(configData, null);
    }
    
    /**
     * Reads the enabled switch first from the config properties map, then from ConfigProperties
     * under SocketRuleConstants.configKey if the map left it false. Each value is parsed by
     * StringUtils.parseBoolean with a default of false. A null properties map leaves enabled
     * unchanged. For example, a map value of true sets enabled and skips the fallback, while a
     * missing key plus a property of false leaves it false and logs the disabled message. The
     * method only sets the flag and logs; rules are applied later by start.
     */
    @Override
    public void init(final ConfigData configData, final IConfigManager mgr) {
        final Map<?, ?> props = configData.getProperties();
        if (props != null) {
            // The map value is cast to String, so a non-String value under this key throws
            // ClassCastException.
            String enabledStr = (String)props.get(STRINGS[15]);
            if (enabledStr != null) {
                this.enabled = StringUtils.parseBoolean(enabledStr, false);
            }
            // The fallback runs only when the map gave no value or a false one. A true map value
            // therefore wins outright, while a false map value can still be turned on by the
            // global property.
            if (!this.enabled) {
                enabledStr = ConfigProperties.getProperty(SocketRuleConstants.configKey);
                if (enabledStr != null) {
                    this.enabled = StringUtils.parseBoolean(enabledStr, false);
                }
            }
            if (!this.enabled) {
                // Logged when neither source enabled the feature.
                SocketRuleApplier.logger.info(STRINGS[14]);
                if (!AgentFlags.branchFlag) {
                    return;
                }
            }
            SocketRuleApplier.logger.info(STRINGS[13]);
        }
    }
    
    /**
     * Stores the engine on every call, but applies the initial rules only on the first call made
     * while enabled. A call while disabled still records the engine, and no rules are applied for
     * it. The snapshot manager is not used by this class.
     */
    @Override
    public void start(final InstrumentationContext engine, final SnapshotManager context2) {
        this.bciEngine = engine;
        if (!this.initialRulesApplied && this.enabled) {
            this.applyRules();
            this.initialRulesApplied = true;
        }
    }
    
    /**
     * Same as the two-argument form, with no snapshot manager.
     */
    @Override
    public void start(final InstrumentationContext context) {
        this.start(context, null);
    }
    
    /**
     * Builds the session from the logger and the current engine, so it must run after start has
     * set bciEngine. It marks the session as new so the next batch takes its first-batch begin
     * path.
     */
    private void createRuleApplier() {
        this.ruleApplier = new InstrumentationSession(SocketRuleApplier.logger, this.bciEngine, true);
        this.isNewRuleSet = true;
    }
    
    /**
     * Applies the full initial rule set. First, each entry of
     * SocketRuleConstants.excludedClassNames is registered as an exact-name exclude override. Then
     * every binding from the helper methods is collected and committed in one batch. The read and
     * write helpers record the names STRINGS[10] and STRINGS[11] in the name sets, which is why
     * the instrument...Class methods skip exactly those names.
     */
    public void applyRules() {
        final boolean branchFlag = AgentFlags.branchFlag;
        String[] excludedClassNames;
        for (int length = (excludedClassNames = SocketRuleConstants.excludedClassNames).length, j = 0; j < length; ++j) {
            final String className = excludedClassNames[j];
            // Each exclusion name becomes an EQUALS match wrapped in a ClassMatchRule and goes
            // straight to the engine's class rules, before any binding is committed.
            final StringMatch match = new StringMatch(StringMatchType.EQUALS, className);
            this.applyExcludeOverride(new ClassMatchRule(match));
            if (branchFlag) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                break;
            }
        }
        // Collected into one list so the whole initial set goes through a single begin/commit in
        // applyRules(Collection).
        final List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();
        bindings.addAll(this.addGetInputStreamInterceptorRules());
        bindings.addAll(this.addGetOutputStreamInterceptorRules());
        // add rather than addAll, because this helper returns one binding instead of a collection.
        bindings.add(this.addReadSocketInputStreamInterceptorRules(STRINGS[10]));
        bindings.addAll(this.addWriteSocketOutputStreamInterceptorRules(STRINGS[11]));
        bindings.addAll(this.addNIOSocketRules());
        bindings.addAll(this.createSocketStreamNPMRules());
        // The boolean result is dropped here; a failed commit has already been logged inside
        // applyRules(Collection).
        this.applyRules(bindings);
        if (SocketRuleApplier.logger.isDebugEnabled()) {
            SocketRuleApplier.logger.debug(STRINGS[12]);
        }
    }
    
    /**
     * Builds four bindings, each from a MethodMatchRule whose first argument is STRINGS[11] or
     * STRINGS[7] and whose EQUALS match is on STRINGS[1] or STRINGS[4]. Matches on STRINGS[1], the
     * name used elsewhere for write methods, go to SocketStreamWriteNpmInterceptor. Matches on
     * STRINGS[4], used elsewhere for read methods, go to SocketStreamReadNpmInterceptor. Unlike
     * the stream read and write helpers, this method does not consult the name sets, so each call
     * builds all four again.
     */
    private List<InterceptorBinding> createSocketStreamNPMRules() {
        final List<InterceptorBinding> result = new ArrayList<InterceptorBinding>();
        final StringMatch socketOutputStreamClassMatch = new StringMatch(StringMatchType.EQUALS, STRINGS[1]);
        final MethodMatchRule interceptorMatchCriteria1 = new MethodMatchRule(STRINGS[11], socketOutputStreamClassMatch);
        result.add(new InterceptorBinding(interceptorMatchCriteria1, SocketStreamWriteNpmInterceptor.class));
        final StringMatch socketClassStringMatch = new StringMatch(StringMatchType.EQUALS, STRINGS[4]);
        final MethodMatchRule interceptorMatchCriteria2 = new MethodMatchRule(STRINGS[10], socketClassStringMatch);
        result.add(new InterceptorBinding(interceptorMatchCriteria2, SocketStreamReadNpmInterceptor.class));
        final StringMatch socketClassStringMatch2 = new StringMatch(StringMatchType.EQUALS, STRINGS[4]);
        final MethodMatchRule interceptorMatchCriteria3 = new MethodMatchRule(STRINGS[7], socketClassStringMatch2);
        result.add(new InterceptorBinding(interceptorMatchCriteria3, SocketStreamReadNpmInterceptor.class));
        final StringMatch socketOutputStreamClassMatch2 = new StringMatch(StringMatchType.EQUALS, STRINGS[1]);
        final MethodMatchRule interceptorMatchCriteria4 = new MethodMatchRule(STRINGS[7], socketOutputStreamClassMatch2);
        result.add(new InterceptorBinding(interceptorMatchCriteria4, SocketStreamWriteNpmInterceptor.class));
        return result;
    }
    
    /**
     * Builds two bindings that carry the same method advice on the class named by STRINGS[22], and
     * both route to SocketInputStreamGetInterceptor. One is a MatchCriteria2 keyed by the internal
     * class name, an exact name matcher and the shared filter; the other is a ClassMatchRule3
     * keyed by the dotted name. The method is identified by the name STRINGS[24] and a descriptor
     * converted from STRINGS[25], with StringUtils.EMPTY_ARRAY as the spec's third argument.
     */
    private Collection<InterceptorBinding> addGetInputStreamInterceptorRules() {
        final Collection<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(2);
        final String socketGetInputStreamName = STRINGS[24];
        final String socketGetInputStreamDescriptor = StringDescriptorUtil.toDescriptor(STRINGS[25]);
        final BciMethodSpec getInputStreamBciMethodSpec = new BciMethodSpec(socketGetInputStreamName, socketGetInputStreamDescriptor, StringUtils.EMPTY_ARRAY);
        final MethodAdvice getInputStreamBciMethodAdvice = new MethodAdvice(getInputStreamBciMethodSpec);
        final ClassNameMatcher socketClassNameMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[22]));
        // Internal names use slashes, so a dotted name such as a.b.C becomes a/b/C here.
        final InternalClassName socketInternalClassName = new InternalClassName(STRINGS[22].replace('.', '/'));
        final MatchCriteria2 interceptorMatchCriteria = new MatchCriteria2(socketInternalClassName, socketClassNameMatcher, SocketRuleApplier.byteCodeClassFilter, getInputStreamBciMethodAdvice);
        rules.add(new InterceptorBinding(interceptorMatchCriteria, SocketInputStreamGetInterceptor.class));
        final ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(STRINGS[22], getInputStreamBciMethodAdvice);
        rules.add(new InterceptorBinding(classMatchRule3, SocketInputStreamGetInterceptor.class));
        if (SocketRuleApplier.logger.isTraceEnabled()) {
            SocketRuleApplier.logger.trace(STRINGS[26]);
        }
        return rules;
    }
    
    /**
     * Mirrors addGetInputStreamInterceptorRules for the output-stream getter. It uses the same
     * target class STRINGS[22] and the method STRINGS[23] with a descriptor from STRINGS[20], and
     * both bindings route to SocketOutputStreamGetInterceptor.
     */
    private Collection<InterceptorBinding> addGetOutputStreamInterceptorRules() {
        final Collection<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(2);
        final String socketGetOutputStreamName = STRINGS[23];
        final String socketGetOutputStreamDescriptor = StringDescriptorUtil.toDescriptor(STRINGS[20]);
        final BciMethodSpec socketGetOutputStreamBciMethodSpec = new BciMethodSpec(socketGetOutputStreamName, socketGetOutputStreamDescriptor, StringUtils.EMPTY_ARRAY);
        final MethodAdvice socketGetOutputStreamBciMethodAdvice = new MethodAdvice(socketGetOutputStreamBciMethodSpec);
        final InternalClassName socketInternalClassName = new InternalClassName(STRINGS[22].replace('.', '/'));
        final ClassNameMatcher socketClassNameMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[22]));
        final MatchCriteria2 interceptorMatchCriteria = new MatchCriteria2(socketInternalClassName, socketClassNameMatcher, SocketRuleApplier.byteCodeClassFilter, socketGetOutputStreamBciMethodAdvice);
        rules.add(new InterceptorBinding(interceptorMatchCriteria, SocketOutputStreamGetInterceptor.class));
        final ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(STRINGS[22], socketGetOutputStreamBciMethodAdvice);
        rules.add(new InterceptorBinding(classMatchRule3, SocketOutputStreamGetInterceptor.class));
        if (SocketRuleApplier.logger.isTraceEnabled()) {
            SocketRuleApplier.logger.trace(STRINGS[21]);
        }
        return rules;
    }
    
    /**
     * Returns one binding covering three read overloads on the given class, or null when that name
     * is already in setOfInputStreamClassesInstrumented. The check and add happen together under
     * the set's lock, so of two concurrent callers with the same name only one gets a binding. The
     * name is recorded before the binding is built or committed, so a later failed commit still
     * leaves it marked.
     */
    private InterceptorBinding addReadSocketInputStreamInterceptorRules(final String inputStreamClass) {
        InterceptorBinding binding = null;
        boolean ifNotInstrumented = false;
        synchronized (this.setOfInputStreamClassesInstrumented) {
            if (!this.setOfInputStreamClassesInstrumented.contains(inputStreamClass)) {
                this.setOfInputStreamClassesInstrumented.add(inputStreamClass);
                ifNotInstrumented = true;
            }
        }
        if (ifNotInstrumented) {
            // All three signatures share method name STRINGS[4] and return type STRINGS[3]. They
            // differ only in their argument lists: STRINGS[9] followed by two STRINGS[3],
            // STRINGS[9] alone, and STRINGS[9] followed by three STRINGS[3].
            final String socketReadOneByteMethodName = STRINGS[4];
            final String socketReadOneByteMethodReturnType = STRINGS[3];
            final String[] socketReadOneByteMethodArgType = { STRINGS[9], STRINGS[3], STRINGS[3] };
            final BciMethodSpec socketReadOneByteMethodSpec = MethodDescriptorFactory.create(new MethodSignature(socketReadOneByteMethodName, socketReadOneByteMethodReturnType, socketReadOneByteMethodArgType));
            final String socketReadAllMethodName = STRINGS[4];
            final String socketReadAllMethodReturnType = STRINGS[3];
            final String[] socketReadAllArgType = { STRINGS[9] };
            final BciMethodSpec socketReadAllMethodSpec = MethodDescriptorFactory.create(new MethodSignature(socketReadAllMethodName, socketReadAllMethodReturnType, socketReadAllArgType));
            final String socketReadRangeMethodName = STRINGS[4];
            final String socketReadRangeMethodReturnType = STRINGS[3];
            final String[] methodArgsTypesForReadRange = { STRINGS[9], STRINGS[3], STRINGS[3], STRINGS[3] };
            final BciMethodSpec socketReadRangeMethodSpec = MethodDescriptorFactory.create(new MethodSignature(socketReadRangeMethodName, socketReadRangeMethodReturnType, methodArgsTypesForReadRange));
            final MethodAdvice socketReadOneByteMethodBciMethodAdvice = new MethodAdvice(socketReadOneByteMethodSpec);
            final MethodAdvice socketReadAllMethodBciMethodAdvice = new MethodAdvice(socketReadAllMethodSpec);
            final MethodAdvice socketReadRangeMethodBciMethodAdvice = new MethodAdvice(socketReadRangeMethodSpec);
            // Nested CompositeAdvice joins the three method advices into one, so a single
            // MatchCriteria2 and a single binding to SocketInputReadInterceptor cover every
            // overload.
            final CompositeAdvice socketReadRangeMethodCompositeAdvice = new CompositeAdvice(socketReadAllMethodBciMethodAdvice, socketReadRangeMethodBciMethodAdvice);
            final CompositeAdvice compositeAdvice = new CompositeAdvice(socketReadOneByteMethodBciMethodAdvice, socketReadRangeMethodCompositeAdvice);
            final InternalClassName socketInternalClassName = new InternalClassName(inputStreamClass.replace('.', '/'));
            final ClassNameMatcher socketClassNameMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, inputStreamClass));
            final MatchCriteria2 interceptorMatchCriteria = new MatchCriteria2(socketInternalClassName, socketClassNameMatcher, SocketRuleApplier.byteCodeClassFilter, compositeAdvice);
            binding = new InterceptorBinding(interceptorMatchCriteria, SocketInputReadInterceptor.class);
        }
        // The trace message is logged even when no binding was produced.
        if (SocketRuleApplier.logger.isTraceEnabled()) {
            SocketRuleApplier.logger.trace(STRINGS[8]);
        }
        return binding;
    }
    
    /**
     * Returns two write bindings for the given class, or an empty list when the name is already in
     * setOfOutputStreamClassesInstrumented; it never returns null. The check and add happen in one
     * locked step, as in the read counterpart. Both signatures use method name STRINGS[1] and
     * return type STRINGS[17]. Arguments STRINGS[9], STRINGS[3], STRINGS[3] bind to
     * SocketOutputWriteInterceptor, and STRINGS[9] alone binds to
     * SocketOutputWriteArrayInterceptor, each in its own criteria rather than a composite.
     */
    private Collection<InterceptorBinding> addWriteSocketOutputStreamInterceptorRules(final String inputStreamClass) {
        final Collection<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(2);
        boolean ifNotInstrumented = false;
        synchronized (this.setOfOutputStreamClassesInstrumented) {
            if (!this.setOfOutputStreamClassesInstrumented.contains(inputStreamClass)) {
                this.setOfOutputStreamClassesInstrumented.add(inputStreamClass);
                ifNotInstrumented = true;
            }
        }
        if (ifNotInstrumented) {
            final String socketOutputStreamMethodReturnType = STRINGS[17];
            final String socketOutputStreamMethodName = STRINGS[1];
            // The internal name and matcher are built once and shared by both criteria below.
            final InternalClassName socketInternalClassName = new InternalClassName(inputStreamClass.replace('.', '/'));
            final ClassNameMatcher socketClassNameMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, inputStreamClass));
            final String[] methodArgsTypesForWriteOneByteMethod = { STRINGS[9], STRINGS[3], STRINGS[3] };
            final BciMethodSpec methodDescOneByte = MethodDescriptorFactory.create(new MethodSignature(socketOutputStreamMethodName, socketOutputStreamMethodReturnType, methodArgsTypesForWriteOneByteMethod));
            final MethodAdvice methodAdviceOneByteInterceptor = new MethodAdvice(methodDescOneByte);
            final MatchCriteria2 matchCriteriaOneByteInterceptor = new MatchCriteria2(socketInternalClassName, socketClassNameMatcher, SocketRuleApplier.byteCodeClassFilter, methodAdviceOneByteInterceptor);
            rules.add(new InterceptorBinding(matchCriteriaOneByteInterceptor, SocketOutputWriteInterceptor.class));
            final String[] methodArgsTypesForWriteArrayMethod = { STRINGS[9] };
            final BciMethodSpec methodDescWholeArray = MethodDescriptorFactory.create(new MethodSignature(socketOutputStreamMethodName, socketOutputStreamMethodReturnType, methodArgsTypesForWriteArrayMethod));
            final MethodAdvice methodAdviceWholeArrayInterceptor = new MethodAdvice(methodDescWholeArray);
            final MatchCriteria2 matchCriteriaWholeArrayInterceptor = new MatchCriteria2(socketInternalClassName, socketClassNameMatcher, SocketRuleApplier.byteCodeClassFilter, methodAdviceWholeArrayInterceptor);
            rules.add(new InterceptorBinding(matchCriteriaWholeArrayInterceptor, SocketOutputWriteArrayInterceptor.class));
        }
        if (SocketRuleApplier.logger.isTraceEnabled()) {
            SocketRuleApplier.logger.trace(STRINGS[16]);
        }
        return rules;
    }
    
    /**
     * Builds eight bindings on the class named by STRINGS[7], in four pairs. Each pair holds a
     * MatchCriteria2 (internal name, exact matcher, shared filter) and a ClassMatchRule3 (dotted
     * name) with the same advice. The pairs are: read with argument STRINGS[0] to
     * SocketInputReadInterceptor; a composite of read with STRINGS[5] alone or with two STRINGS[3]
     * to NioChannelReadInterceptor; write with STRINGS[0] to NioChannelWriteInterceptor; and the
     * matching write composite to NioChannelWriteArrayInterceptor. Single-argument variants return
     * STRINGS[3], and composite ones return STRINGS[2].
     */
    private Collection<InterceptorBinding> addNIOSocketRules() {
        final Collection<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(8);
        final String socketChannelReadByteBufferMethodName = STRINGS[4];
        final String socketChannelReadByteBufferMethodReturnType = STRINGS[3];
        final String[] socketChannelReadByteBufferMethodArgType = { STRINGS[0] };
        final BciMethodSpec socketChannelReadByteBufferMethodSpec = MethodDescriptorFactory.create(new MethodSignature(socketChannelReadByteBufferMethodName, socketChannelReadByteBufferMethodReturnType, socketChannelReadByteBufferMethodArgType));
        final MethodAdvice socketChannelReadByteBufferBciMethodAdvice = new MethodAdvice(socketChannelReadByteBufferMethodSpec);
        final InternalClassName socketChannelInternalClassName = new InternalClassName(STRINGS[7].replace('.', '/'));
        final ClassNameMatcher socketChannelClassNameMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[7]));
        final MatchCriteria2 socketChannelReadByteBufferInterceptorMatchCriteria = new MatchCriteria2(socketChannelInternalClassName, socketChannelClassNameMatcher, SocketRuleApplier.byteCodeClassFilter, socketChannelReadByteBufferBciMethodAdvice);
        rules.add(new InterceptorBinding(socketChannelReadByteBufferInterceptorMatchCriteria, SocketInputReadInterceptor.class));
        final ClassMatchRule3 readByteBufferClassMatchRule3 = new ClassMatchRule3(STRINGS[7], socketChannelReadByteBufferBciMethodAdvice);
        rules.add(new InterceptorBinding(readByteBufferClassMatchRule3, SocketInputReadInterceptor.class));
        final String socketChannelReadByteBufferArrayMethodName = STRINGS[4];
        final String socketChannelReadByteBufferArrayMethodReturnType = STRINGS[2];
        final String[] methodArgsTypesForReadByteBufferArrayMethodWholeArray = { STRINGS[5] };
        final BciMethodSpec socketChannelReadByteBufferArrayMethodSpecWholeArray = MethodDescriptorFactory.create(new MethodSignature(socketChannelReadByteBufferArrayMethodName, socketChannelReadByteBufferArrayMethodReturnType, methodArgsTypesForReadByteBufferArrayMethodWholeArray));
        final String[] methodArgsTypesForReadByteBufferArrayMethodRange = { STRINGS[5], STRINGS[3], STRINGS[3] };
        final BciMethodSpec socketChannelReadByteBufferArrayMethodSpecRange = MethodDescriptorFactory.create(new MethodSignature(socketChannelReadByteBufferArrayMethodName, socketChannelReadByteBufferArrayMethodReturnType, methodArgsTypesForReadByteBufferArrayMethodRange));
        final MethodAdvice socketChannelReadByteBufferArrayBciMethodAdviceForWholeArray = new MethodAdvice(socketChannelReadByteBufferArrayMethodSpecWholeArray);
        final MethodAdvice socketChannelReadByteBufferArrayBciMethodAdviceForRange = new MethodAdvice(socketChannelReadByteBufferArrayMethodSpecRange);
        // One composite covers both argument lists, so the pair of bindings below carries both
        // overloads.
        final CompositeAdvice socketChannelReadByteBufferArrayCompositeAdvice = new CompositeAdvice(socketChannelReadByteBufferArrayBciMethodAdviceForWholeArray, socketChannelReadByteBufferArrayBciMethodAdviceForRange);
        final MatchCriteria2 socketChannelReadByteBufferArrayInterceptorMatchCriteria = new MatchCriteria2(new InternalClassName(STRINGS[7].replace('.', '/')), new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[7])), SocketRuleApplier.byteCodeClassFilter, socketChannelReadByteBufferArrayCompositeAdvice);
        rules.add(new InterceptorBinding(socketChannelReadByteBufferArrayInterceptorMatchCriteria, NioChannelReadInterceptor.class));
        final ClassMatchRule3 readByteBufferArrayClassMatchRule3 = new ClassMatchRule3(STRINGS[7], socketChannelReadByteBufferArrayCompositeAdvice);
        rules.add(new InterceptorBinding(readByteBufferArrayClassMatchRule3, NioChannelReadInterceptor.class));
        final String socketChannelWriteOneByteMethodName = STRINGS[1];
        final String socketChannelWriteOneByteMethodReturnType = STRINGS[3];
        final String[] socketChannelWriteOneByteMethodArgType = { STRINGS[0] };
        final BciMethodSpec socketChannelWriteOneByteMethodSpec = MethodDescriptorFactory.create(new MethodSignature(socketChannelWriteOneByteMethodName, socketChannelWriteOneByteMethodReturnType, socketChannelWriteOneByteMethodArgType));
        final MethodAdvice socketChannelWriteOneByteMethodBciMethodAdvice = new MethodAdvice(socketChannelWriteOneByteMethodSpec);
        final InternalClassName socketChannelInternalClassNameForWriteOneByte = new InternalClassName(STRINGS[7].replace('.', '/'));
        final ClassNameMatcher socketChannelClassNameMatcherForWriteOneByte = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[7]));
        final MatchCriteria2 socketChannelWriteOneByteInterceptorMatchCriteria = new MatchCriteria2(socketChannelInternalClassNameForWriteOneByte, socketChannelClassNameMatcherForWriteOneByte, SocketRuleApplier.byteCodeClassFilter, socketChannelWriteOneByteMethodBciMethodAdvice);
        rules.add(new InterceptorBinding(socketChannelWriteOneByteInterceptorMatchCriteria, NioChannelWriteInterceptor.class));
        final ClassMatchRule3 writeOneByteClassMatchRule3 = new ClassMatchRule3(STRINGS[7], socketChannelWriteOneByteMethodBciMethodAdvice);
        rules.add(new InterceptorBinding(writeOneByteClassMatchRule3, NioChannelWriteInterceptor.class));
        final String socketChannelWriteArrayMethodName = STRINGS[1];
        final String socketChannelWriteArrayMethodReturnType = STRINGS[2];
        final String[] methodArgsTypesForWriteArrayMethodWholeByteArray = { STRINGS[5] };
        final BciMethodSpec socketChannelWriteArrayMethodSpecWholeArray = MethodDescriptorFactory.create(new MethodSignature(socketChannelWriteArrayMethodName, socketChannelWriteArrayMethodReturnType, methodArgsTypesForWriteArrayMethodWholeByteArray));
        final String[] methodArgsTypesForWriteArrayMethodRange = { STRINGS[5], STRINGS[3], STRINGS[3] };
        final BciMethodSpec socketChannelWriteArrayMethodSpecRange = MethodDescriptorFactory.create(new MethodSignature(socketChannelWriteArrayMethodName, socketChannelWriteArrayMethodReturnType, methodArgsTypesForWriteArrayMethodRange));
        final MethodAdvice socketChannelWriteArrayBciMethodAdviceForWholeArray = new MethodAdvice(socketChannelWriteArrayMethodSpecWholeArray);
        final MethodAdvice socketChannelWriteArrayBciMethodAdviceForRange = new MethodAdvice(socketChannelWriteArrayMethodSpecRange);
        final CompositeAdvice socketChannelWriteArrayCompositeAdvice = new CompositeAdvice(socketChannelWriteArrayBciMethodAdviceForWholeArray, socketChannelWriteArrayBciMethodAdviceForRange);
        final MatchCriteria2 socketChannelWriteArrayInterceptorMatchCriteria = new MatchCriteria2(new InternalClassName(STRINGS[7].replace('.', '/')), new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[7])), SocketRuleApplier.byteCodeClassFilter, socketChannelWriteArrayCompositeAdvice);
        rules.add(new InterceptorBinding(socketChannelWriteArrayInterceptorMatchCriteria, NioChannelWriteArrayInterceptor.class));
        final ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(STRINGS[7], socketChannelWriteArrayCompositeAdvice);
        rules.add(new InterceptorBinding(classMatchRule3, NioChannelWriteArrayInterceptor.class));
        if (SocketRuleApplier.logger.isTraceEnabled()) {
            SocketRuleApplier.logger.trace(STRINGS[6]);
        }
        return rules;
    }
    
    /**
     * Adds a batch of bindings to the shared session and commits it. It returns true only when
     * commit completes; an InstrumentationException is logged under the class's simple name and
     * turned into false instead of being thrown, while other exceptions propagate. Creation,
     * begin, the adds and the commit all run under the instance lock, so batches from applyRules()
     * and the instrument...Class methods never interleave on the one session.
     */
    private boolean applyRules(final Collection<InterceptorBinding> rules) {
        final boolean branchFlag = AgentFlags.branchFlag;
        boolean success = false;
        try {
            synchronized (this) {
                // The session is created on the first batch and never replaced afterwards.
                if (this.ruleApplier == null) {
                    this.createRuleApplier();
                }
                if (this.isNewRuleSet) {
                    this.ruleApplier.begin();
                    if (branchFlag) {
                        this.ruleApplier.begin();
                    }
                }
                else {
                    this.ruleApplier.begin();
                }
                // Bindings are handed to the session in the collection's iteration order.
                for (final InterceptorBinding rule : rules) {
                    this.ruleApplier.addBinding(rule);
                    if (branchFlag) {
                        break;
                    }
                }
                // Cleared before commit, so a commit that throws still leaves the session treated
                // as no longer new.
                this.isNewRuleSet = false;
                this.ruleApplier.commit();
                success = true;
            }
        }
        catch (InstrumentationException e) {
            e.log(SocketRuleApplier.logger, this.getClass().getSimpleName() + STRINGS[19]);
        }
        if (SocketRuleApplier.logger.isTraceEnabled()) {
            SocketRuleApplier.logger.trace(STRINGS[18]);
        }
        return success;
    }
    
    /**
     * Registers the rule with the engine's class rules immediately, outside any session batch, and
     * also records it locally. It requires bciEngine to be set.
     */
    private void applyExcludeOverride(final ClassMatchRule excludeOverrideMatchCriteria) {
        this.bciEngine.getClassRules().addRule(excludeOverrideMatchCriteria);
        this.setOfExcludeOverrides.add(excludeOverrideMatchCriteria);
    }
    
    /**
     * Takes a concrete input stream class and adds and commits read bindings for it, unless it is
     * STRINGS[10] (already handled by applyRules()) or its name was recorded before. The locked
     * contains check here only filters early. addReadSocketInputStreamInterceptorRules repeats the
     * check atomically before recording the name.
     */
    void instrumentSocketInputStreamClass(final Class<? extends InputStream> cl) {
        if (!cl.getName().equals(STRINGS[10])) {
            boolean ifNotInstrumented = false;
            synchronized (this.setOfInputStreamClassesInstrumented) {
                if (!this.setOfInputStreamClassesInstrumented.contains(cl.getName())) {
                    ifNotInstrumented = true;
                }
            }
            if (ifNotInstrumented) {
                final List<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(1);
                final InterceptorBinding rule = this.addReadSocketInputStreamInterceptorRules(cl.getName());
                // A null result means another caller recorded this name after the check above, and
                // nothing is applied in that case.
                if (rule != null) {
                    rules.add(rule);
                    this.applyRules(rules);
                }
            }
        }
    }
    
    /**
     * Output-side twin of instrumentSocketInputStreamClass: it skips STRINGS[11] and recorded
     * names, then applies the write bindings. When another caller records the name first,
     * addWriteSocketOutputStreamInterceptorRules returns an empty list rather than null.
     * applyRules(Collection) then still runs, and it begins and commits the session with nothing
     * added.
     */
    void instrumentSocketOutputStreamClass(final Class<? extends OutputStream> cl) {
        if (!cl.getName().equals(STRINGS[11])) {
            boolean ifNotInstrumented = false;
            synchronized (this.setOfOutputStreamClassesInstrumented) {
                if (!this.setOfOutputStreamClassesInstrumented.contains(cl.getName())) {
                    ifNotInstrumented = true;
                }
            }
            if (ifNotInstrumented) {
                final List<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(1);
                final Collection<InterceptorBinding> socketGetStreamInterceptorBindings = this.addWriteSocketOutputStreamInterceptorRules(cl.getName());
                if (socketGetStreamInterceptorBindings != null) {
                    rules.addAll(socketGetStreamInterceptorBindings);
                    this.applyRules(rules);
                }
            }
        }
    }
    
    // XORs each character with a repeating five-value key
    private static String decode(final char[] charArray) {
        // Works in place on the given array, so the caller's array is overwritten. The key depends
        // only on i % 5, so positions 0, 5 and 10 share one key. Running the same loop twice
        // restores the input, since XOR with the same key undoes itself.
        for (int i = 0, length = charArray.length; i < length; ++i) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 107;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(charArray).intern();
    }
    
    /**
     * Turns the input into a char array that decode then overwrites in place. A one-character
     * input also gets one extra XOR here before decode applies its own key.
     */
    private static char[] prepare(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x6b;
        }
        return charArray;
    }
}
