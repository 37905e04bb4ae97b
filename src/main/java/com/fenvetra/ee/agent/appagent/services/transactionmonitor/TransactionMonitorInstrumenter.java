/*
 * TransactionMonitorInstrumenter sets up bytecode instrumentation for transaction entry points.
 * configure stores the snapshot manager, match config and endpoint rules, creates one
 * InstrumentationSession per rule group, and registers the interceptor classes. instrument runs
 * only when matching is enabled, service endpoints exist, or the base class reports
 * always-instrumented. It then installs each rule group in its own begin, addBinding and commit
 * cycle and registers the POJO call types. configure must run before instrument, because the
 * sessions and the snapshot manager are null until then.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

public class TransactionMonitorInstrumenter extends TransactionMonitorBase {

    private static final Logger logger;
    /**
     * These names are all assigned in the static block. The entry, alternate-entry and Struts
     * action 2 rule names are reused in registerPojoEntryPoints to pair each rule with its POJO
     * name.
     */
    public static final String ENTRY_RULE_NAME;
    public static final String ALTERNATE_ENTRY_RULE_NAME;
    public static final String STRUTS_ACTION2_RULE_NAME;
    public static final String DISPATCHER_SERVLET_RULE_NAME;
    public static final String STRUTS_ACTION_RULE_NAME;
    public static final String STRUTS2_RESULT_RULE_NAME;
    public static final String ENTRY_POJO_NAME;
    public static final String ALTERNATE_ENTRY_POJO_NAME;
    public static final String STRUTS_ACTION2_POJO_NAME;
    public static final String TARGET_CLASS_NAME;
    public static final String STRUTS_ACTION2_CLASS_NAME;
    public static final String ALTERNATE_ENTRY_CLASS_NAME;
    public static final String TARGET_METHOD_NAME;
    public static final String FIRST_PARAM_TYPE;
    public static final String SECOND_PARAM_TYPE;
    public static final String THIRD_PARAM_TYPE;
    public static final String FOURTH_PARAM_TYPE;
    public static final String FIFTH_PARAM_TYPE;
    /**
     * Built from the target class and method names; the static block then appends four parameter
     * types in order.
     */
    public static final MethodSignature TARGET_METHOD_SIGNATURE;
    /**
     * Uses STRINGS[7] and STRINGS[4] with four parameter types given up front, so STRINGS must be
     * filled before this is built.
     */
    public static final MethodSignature SERVLET_METHOD_SIGNATURE;
    private com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager snapshotContext;
    /**
     * Both fields are volatile, so a value replaced through a setter on another thread is seen by
     * the thread that later runs instrument.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointMatchRules endpointRules;
    /**
     * There is one session per rule group, and each install method has its own try block. An
     * InstrumentationException in one group is logged and the other groups still install.
     */
    private InstrumentationSession strutsActionRules;
    private InstrumentationSession struts2ResultRules;
    private InstrumentationSession dispatcherServletRules;
    private InstrumentationSession entryRules;
    private InstrumentationSession alternateEntryRules;
    private InstrumentationSession strutsAction2Rules;
    /**
     * Indices 0 to 3, 5 and 6 are log suffixes for the install methods; 4, 7 and 8 are parts of
     * method signatures.
     */
    private static final String[] STRINGS;

    static {
        String[] strArr = new String[9];
        ALTERNATE_ENTRY_POJO_NAME = xorDecode(xorEncode(""));
        FOURTH_PARAM_TYPE = xorDecode(xorEncode(""));
        ALTERNATE_ENTRY_CLASS_NAME = xorDecode(xorEncode(""));
        ALTERNATE_ENTRY_RULE_NAME = xorDecode(xorEncode(""));
        DISPATCHER_SERVLET_RULE_NAME = xorDecode(xorEncode(""));
        STRUTS_ACTION_RULE_NAME = xorDecode(xorEncode(""));
        THIRD_PARAM_TYPE = xorDecode(xorEncode(""));
        ENTRY_POJO_NAME = xorDecode(xorEncode(""));
        FIFTH_PARAM_TYPE = xorDecode(xorEncode(""));
        STRUTS_ACTION2_CLASS_NAME = xorDecode(xorEncode(""));
        ENTRY_RULE_NAME = xorDecode(xorEncode(""));
        SECOND_PARAM_TYPE = xorDecode(xorEncode(""));
        TARGET_METHOD_NAME = xorDecode(xorEncode(""));
        TARGET_CLASS_NAME = xorDecode(xorEncode(""));
        FIRST_PARAM_TYPE = xorDecode(xorEncode(""));
        STRUTS_ACTION2_RULE_NAME = xorDecode(xorEncode(""));
        STRUTS_ACTION2_POJO_NAME = xorDecode(xorEncode(""));
        STRUTS2_RESULT_RULE_NAME = xorDecode(xorEncode(""));
        strArr[0] = xorDecode(xorEncode(""));
        strArr[1] = xorDecode(xorEncode(""));
        strArr[2] = xorDecode(xorEncode(""));
        strArr[3] = xorDecode(xorEncode(""));
        strArr[4] = xorDecode(xorEncode(""));
        strArr[5] = xorDecode(xorEncode(""));
        strArr[6] = xorDecode(xorEncode(""));
        strArr[7] = xorDecode(xorEncode(""));
        strArr[8] = xorDecode(xorEncode(""));
        // STRINGS is assigned before the signatures below are built because
        // SERVLET_METHOD_SIGNATURE reads it.
        STRINGS = strArr;
        logger = Logger.getLogger(xorDecode(xorEncode("")));
        TARGET_METHOD_SIGNATURE = new MethodSignature(TARGET_CLASS_NAME, TARGET_METHOD_NAME);
        SERVLET_METHOD_SIGNATURE = new MethodSignature(STRINGS[7], STRINGS[4], new String[]{THIRD_PARAM_TYPE, FOURTH_PARAM_TYPE, FIFTH_PARAM_TYPE, STRINGS[8]});
        // The parameters are appended in this order, so the signature lists FIRST to FOURTH.
        TARGET_METHOD_SIGNATURE.addParameterType(FIRST_PARAM_TYPE);
        TARGET_METHOD_SIGNATURE.addParameterType(SECOND_PARAM_TYPE);
        TARGET_METHOD_SIGNATURE.addParameterType(THIRD_PARAM_TYPE);
        TARGET_METHOD_SIGNATURE.addParameterType(FOURTH_PARAM_TYPE);
    }

    /**
     * Calling this again replaces all six sessions with new ones bound to the given
     * instrumentation context.
     */
    public void configure(InstrumentationContext instrumentationContext, com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager snapshotContext2, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndpointMatchRules serviceEndpointMatchRules) {
        int flag = AgentFlags.instrumenterFlag;
        this.snapshotContext = snapshotContext2;
        this.matchPointConfig = transactionMatchPointConfig;
        this.endpointRules = serviceEndpointMatchRules;
        this.entryRules = new InstrumentationSession(logger, instrumentationContext);
        this.strutsAction2Rules = new InstrumentationSession(logger, instrumentationContext);
        this.dispatcherServletRules = new InstrumentationSession(logger, instrumentationContext);
        this.strutsActionRules = new InstrumentationSession(logger, instrumentationContext);
        this.alternateEntryRules = new InstrumentationSession(logger, instrumentationContext);
        this.struts2ResultRules = new InstrumentationSession(logger, instrumentationContext);
        // Each interceptor class is bound under its own class name, so the registry can resolve
        // the class from that name.
        InterceptorClassRegistryBoot.bindClass(PojoEntryPointInterceptor.class.getName(), PojoEntryPointInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(StrutsActionInterceptor2.class.getName(), StrutsActionInterceptor2.class);
        InterceptorClassRegistryBoot.bindClass(StrutsActionInterceptor.class.getName(), StrutsActionInterceptor.class);
        // Struts2ResultInterceptor is registered as a ready-made fast interceptor instance rather
        // than by class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new Struts2ResultInterceptor());
        if (flag != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    /**
     * Does nothing; state arrives through configure and the setters.
     */
    public void initialize(ConfigData configData, IConfigManager iConfigManager) {
    }

    public void instrument() {
        // matchPointConfig must be non-null here. registerPojoEntryPoints is outside any try
        // block, unlike the install methods around it.
        if (this.matchPointConfig.isEnabled() || hasServiceEndpoints() || isAlwaysInstrumented()) {
            installEntryRule();
            installAlternateEntryRules();
            installStrutsAction2Rule();
            registerPojoEntryPoints();
            installDispatcherServletRule();
            installStrutsActionRule();
            installStruts2ResultRule();
        }
    }

    /** The detection of the Struts entry points: that of the entry handler that drives this one. */
    public InterceptorHandler getInterceptorHandler() {
        // The handler is looked up on every call, so this returns whatever the STRUTS_ACTION entry
        // point handler holds at that moment.
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.STRUTS_ACTION).getInterceptorHandler();
    }

    public ConfigSource getConfig() {
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.STRUTS_ACTION).getConfig();
    }

    public void setMatchPointConfig(TransactionMatchPointConfig transactionMatchPointConfig) {
        // Only the field is replaced; rules already committed stay as they are until instrument
        // runs again.
        this.matchPointConfig = transactionMatchPointConfig;
    }

    public void setServiceEndpoints(ServiceEndpointMatchRules serviceEndpointMatchRules) {
        this.endpointRules = serviceEndpointMatchRules;
    }

    /**
     * Matches the target class with method STRINGS[4] and an empty parameter list, and binds it to
     * StrutsActionInterceptor. A failure is logged with the simple class name plus a suffix.
     */
    private void installStrutsActionRule() {
        try {
            this.strutsActionRules.begin();
            MethodMatchRule methodMatchRule = new MethodMatchRule(STRUTS_ACTION_RULE_NAME, new MethodSignature(TARGET_CLASS_NAME, STRINGS[4], new String[0]));
            this.strutsActionRules.addBinding(new InterceptorBinding(methodMatchRule, StrutsActionInterceptor.class));
            this.strutsActionRules.commit();
        } catch (InstrumentationException ex) {
            ex.log(logger, getClass().getSimpleName() + STRINGS[3]);
        }
    }

    private void installStruts2ResultRule() {
        try {
            this.struts2ResultRules.begin();
            // This is a class-level rule: any match on the exact target class name binds
            // Struts2ResultInterceptor.
            InterceptorBinding interceptorBinding = new InterceptorBinding(new ClassMatchRule2(STRUTS2_RESULT_RULE_NAME, new StringMatch(StringMatchType.EQUALS, TARGET_CLASS_NAME)), Struts2ResultInterceptor.class);
            this.struts2ResultRules.addBinding(interceptorBinding);
            this.struts2ResultRules.commit();
        } catch (InstrumentationException ex) {
            ex.log(logger, getClass().getSimpleName() + STRINGS[6]);
        }
    }

    private void installDispatcherServletRule() {
        try {
            this.dispatcherServletRules.begin();
            // Matches by the full servlet signature, including its parameter types, rather than by
            // class name alone.
            InterceptorBinding interceptorBinding = new InterceptorBinding(new MethodMatchRule(DISPATCHER_SERVLET_RULE_NAME, SERVLET_METHOD_SIGNATURE), DispatcherServletInterceptor.class);
            this.dispatcherServletRules.addBinding(interceptorBinding);
            this.dispatcherServletRules.commit();
        } catch (InstrumentationException ex) {
            ex.log(logger, getClass().getSimpleName() + STRINGS[2]);
        }
    }

    private void installEntryRule() {
        try {
            this.entryRules.begin();
            // Matches methods of the exact target class name and routes them to
            // PojoEntryPointInterceptor.
            InterceptorBinding interceptorBinding = new InterceptorBinding(new MethodMatchRule(ENTRY_RULE_NAME, new StringMatch(StringMatchType.EQUALS, TARGET_CLASS_NAME)), PojoEntryPointInterceptor.class);
            this.entryRules.addBinding(interceptorBinding);
            this.entryRules.commit();
        } catch (InstrumentationException ex) {
            ex.log(logger, getClass().getSimpleName() + STRINGS[5]);
        }
    }

    private void installAlternateEntryRules() {
        try {
            this.alternateEntryRules.begin();
            // Both bindings in this session share the rule name, class and interceptor: one is a
            // method rule and one is a ClassMatchRule3. They are committed together.
            InterceptorBinding interceptorBinding = new InterceptorBinding(new MethodMatchRule(ALTERNATE_ENTRY_RULE_NAME, new StringMatch(StringMatchType.EQUALS, ALTERNATE_ENTRY_CLASS_NAME)), PojoEntryPointInterceptor.class);
            this.alternateEntryRules.addBinding(interceptorBinding);
            ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(ALTERNATE_ENTRY_RULE_NAME, new StringMatch(StringMatchType.EQUALS, ALTERNATE_ENTRY_CLASS_NAME));
            this.alternateEntryRules.addBinding(new InterceptorBinding(classMatchRule3, PojoEntryPointInterceptor.class));
            this.alternateEntryRules.commit();
        } catch (InstrumentationException ex) {
            ex.log(logger, getClass().getSimpleName() + STRINGS[1]);
        }
    }

    private void installStrutsAction2Rule() {
        try {
            this.strutsAction2Rules.begin();
            // Matches methods of the exact Struts action 2 class and routes them to
            // StrutsActionInterceptor2.
            MethodMatchRule methodMatchRule = new MethodMatchRule(STRUTS_ACTION2_RULE_NAME, new StringMatch(StringMatchType.EQUALS, STRUTS_ACTION2_CLASS_NAME));
            this.strutsAction2Rules.addBinding(new InterceptorBinding(methodMatchRule, StrutsActionInterceptor2.class));
            this.strutsAction2Rules.commit();
        } catch (InstrumentationException ex) {
            ex.log(logger, getClass().getSimpleName() + STRINGS[0]);
        }
    }

    private void registerPojoEntryPoints() {
        // Records each of the three POJO entry rule names with its POJO name under CallType.POJO.
        // The servlet and Struts action and result rules are not registered here.
        this.snapshotContext.registerCallType(ENTRY_RULE_NAME, CallType.POJO, ENTRY_POJO_NAME);
        this.snapshotContext.registerCallType(ALTERNATE_ENTRY_RULE_NAME, CallType.POJO, ALTERNATE_ENTRY_POJO_NAME);
        this.snapshotContext.registerCallType(STRUTS_ACTION2_RULE_NAME, CallType.POJO, STRUTS_ACTION2_POJO_NAME);
    }

    private boolean hasServiceEndpoints() {
        // Returns false when endpoint rules are null or empty, so only configured rules trigger
        // instrumentation.
        return null != this.endpointRules && this.endpointRules.hasAnyRules();
    }

    // decodes the obfuscated string constants
    private static String xorDecode(char[] arr) {
        // Changes the given array in place: each char is XORed with one of five keys chosen by its
        // index modulo 5. The resulting string is interned.
        int len = arr.length;
        char[] out = arr;
        for (int i = 0; i < len; i++) {
            char c = out[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 80;
                    break;
            }
            out[i] = (char) (c ^ key);
        }
        return new String(out).intern();
    }

    private static char[] xorEncode(String s) {
        // The chars come from toCharArray. Only a one-character input has its char XORed with 'P';
        // inputs of any other length come back unchanged.
        char[] arr = s.toCharArray();
        if (arr.length == 1) {
            arr[0] = (char) (arr[0] ^ 'P');
        }
        return arr;
    }
}
