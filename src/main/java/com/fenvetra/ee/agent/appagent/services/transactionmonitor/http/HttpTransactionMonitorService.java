/*
 * Wires HTTP exit-call monitoring into the agent's instrumentation. configure maps each backend
 * discovery rule to HTTP properties and passes the list to the exit-call metadata factory. start
 * stores the InstrumentationContext, registers a logging delegate, binds interceptors for several
 * HTTP client classes, starts a configurator, and then registers a custom transaction definition
 * and a context delegate. All class and method names come from static constants and a 26-entry
 * NAMES table; each is produced at class load by toXorChars followed by decodeXorString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionMonitorDelegate;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseCorrelationInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpTransactionMonitorService extends AbstractToggleableService {

    private static final Logger LOG;
    public static final String HTTP_CLIENT_COMPLETION_METHOD;
    public static final String HTTP_CLIENT_CLASS;
    public static final String HTTP_CLIENT_METHOD;
    public static final String APACHE_HTTP_CLASS;
    public static final String APACHE_HTTP_METHOD;
    public static final String TIBCO_BW_TRANSPORT_CLASS;
    public static final String TIBCO_BW_TRANSPORT_METHOD;
    public static final String REQUEST_SIGNATURE_CLASS;
    public static final String REQUEST_SIGNATURE_METHOD;
    public static final String SYNAPSE_CLASS;
    public static final String SYNAPSE_METHOD;
    public static final String ASYNC_CLIENT_CLASS;
    public static final String[] ASYNC_CLIENT_ROUTINE_NAMES;
    public static final String ASYNC_CLIENT_COMPLETION_METHOD;
    private static final String NING_ASYNC_HTTP_CLASS;
    private static final String NING_ASYNC_HTTP_ALTERNATE_CLASS;
    private static final String UNBOUND_NAME;
    private static final String DECORATED_CLIENT_CLASS;
    private static final String SPARE_UNBOUND_NAME;
    private static final String OK_HTTP_URL_CLASS;
    private static final String SHARED_METHOD_NAME;
    private static final String OK_HTTP_DECORATOR_CLASS;
    private static final String OK_HTTP_DECORATOR_METHOD;
    private static final String RIBBON_CLASS_FRAGMENT;
    private static final String RIBBON_METHOD;
    /**
     * Set by start and read by bindInterceptors for both its class-rule and interceptor
     * registries; it is null until start runs, so bindInterceptors must not run earlier.
     */
    private InstrumentationContext registry;
    private TransactionMonitorConfigurator configurator;
    /**
     * start creates and registers these three delegates in this order: log interception, the
     * definition from createTransactionDefinition, and context interception.
     */
    private TransactionMonitorDelegate logDelegate;
    private TransactionMonitorDelegate definitionDelegate;
    private TransactionMonitorDelegate contextDelegate;
    /**
     * Every slot from 0 to 25 is used by exactly one group: 0 to 8 by bindInterceptors, 9 to 13
     * and 15 by the gatherer builders, 14 by getName, and 16 to 25 by createTransactionDefinition.
     */
    private static final String NAMES[];

    static {
        // Filled in a local array and published to NAMES only once all 26 slots are set.
        String as[] = new String[26];
        // Every constant goes through toXorChars before decodeXorString, so a one-character input
        // receives an extra XOR (see toXorChars).
        ASYNC_CLIENT_CLASS = decodeXorString(toXorChars(""));
        OK_HTTP_URL_CLASS = decodeXorString(toXorChars(""));
        HTTP_CLIENT_METHOD = decodeXorString(toXorChars(""));
        SHARED_METHOD_NAME = decodeXorString(toXorChars(""));
        SYNAPSE_METHOD = decodeXorString(toXorChars(""));
        NING_ASYNC_HTTP_CLASS = decodeXorString(toXorChars(""));
        REQUEST_SIGNATURE_CLASS = decodeXorString(toXorChars(""));
        APACHE_HTTP_METHOD = decodeXorString(toXorChars(""));
        REQUEST_SIGNATURE_METHOD = decodeXorString(toXorChars(""));
        UNBOUND_NAME = decodeXorString(toXorChars(""));
        TIBCO_BW_TRANSPORT_CLASS = decodeXorString(toXorChars(""));
        NING_ASYNC_HTTP_ALTERNATE_CLASS = decodeXorString(toXorChars(""));
        SPARE_UNBOUND_NAME = decodeXorString(toXorChars(""));
        RIBBON_METHOD = decodeXorString(toXorChars(""));
        HTTP_CLIENT_CLASS = decodeXorString(toXorChars(""));
        RIBBON_CLASS_FRAGMENT = decodeXorString(toXorChars(""));
        TIBCO_BW_TRANSPORT_METHOD = decodeXorString(toXorChars(""));
        OK_HTTP_DECORATOR_CLASS = decodeXorString(toXorChars(""));
        SYNAPSE_CLASS = decodeXorString(toXorChars(""));
        DECORATED_CLIENT_CLASS = decodeXorString(toXorChars(""));
        OK_HTTP_DECORATOR_METHOD = decodeXorString(toXorChars(""));
        ASYNC_CLIENT_COMPLETION_METHOD = decodeXorString(toXorChars(""));
        HTTP_CLIENT_COMPLETION_METHOD = decodeXorString(toXorChars(""));
        APACHE_HTTP_CLASS = decodeXorString(toXorChars(""));
        as[0] = decodeXorString(toXorChars(""));
        as[1] = decodeXorString(toXorChars(""));
        as[2] = decodeXorString(toXorChars(""));
        as[3] = decodeXorString(toXorChars(""));
        as[4] = decodeXorString(toXorChars(""));
        as[5] = decodeXorString(toXorChars(""));
        as[6] = decodeXorString(toXorChars(""));
        as[7] = decodeXorString(toXorChars(""));
        as[8] = decodeXorString(toXorChars(""));
        as[9] = decodeXorString(toXorChars(""));
        as[10] = decodeXorString(toXorChars(""));
        as[11] = decodeXorString(toXorChars(""));
        as[12] = decodeXorString(toXorChars(""));
        as[13] = decodeXorString(toXorChars(""));
        as[14] = decodeXorString(toXorChars(""));
        as[15] = decodeXorString(toXorChars(""));
        as[16] = decodeXorString(toXorChars(""));
        as[17] = decodeXorString(toXorChars(""));
        as[18] = decodeXorString(toXorChars(""));
        as[19] = decodeXorString(toXorChars(""));
        as[20] = decodeXorString(toXorChars(""));
        as[21] = decodeXorString(toXorChars(""));
        as[22] = decodeXorString(toXorChars(""));
        as[23] = decodeXorString(toXorChars(""));
        as[24] = decodeXorString(toXorChars(""));
        as[25] = decodeXorString(toXorChars(""));
        NAMES = as;
        LOG = Logger.getLogger(decodeXorString(toXorChars("")));
        // Holds three routine names; bindInterceptors registers one AsyncClientExitInterceptor
        // binding per entry unless the service flag stops its loop early.
        ASYNC_CLIENT_ROUTINE_NAMES = new String[] {
            decodeXorString(toXorChars("")), decodeXorString(toXorChars("")), decodeXorString(toXorChars(""))
        };
    }

    @Override
    public void configure(TransactionMonitorConfig transactionmonitorconfig, boolean flag)
    {
        // Read once before the loop; when true, only the first discovery rule is kept.
        boolean monitorServiceFlag = AgentFlags.monitorServiceFlag;
        // Sized to the rule count so the usual case, where every rule is kept, needs no resizing.
        // An empty rule set gives an empty list, which is still passed on below.
        List list = new ArrayList(transactionmonitorconfig.getBackendDiscoveryRules().size());
        for (BackendDiscoveryRule backenddiscoveryrule : transactionmonitorconfig.getBackendDiscoveryRules())
        {
            // Each rule is mapped with the HTTP backend type and the HTTP property set before it
            // is collected, so the metadata factory receives only mapped rules.
            backenddiscoveryrule.applyPropertyMapping(ControllerConstants.HTTP_BACKEND_TYPE, ExitCallDefinitions.httpProperties);
            list.add(backenddiscoveryrule);
            // Breaks right after the first rule is added: with three rules and the flag set, the
            // list ends up with one entry.
            if (monitorServiceFlag)
            {
                break;
            }
        }
        // The boolean passed to configure is forwarded unchanged to the metadata configuration.
        HttpExitCallMetadataFactory.createMetadata().configure(list, flag);
    }

    @Override
    public void start(InstrumentationContext instrumentationcontext, SnapshotManager snapshotManager)
    {
        boolean flag = AgentFlags.monitorServiceFlag;
        // Assigned first because bindInterceptors, called below, reaches the registries only
        // through this field.
        registry = instrumentationcontext;
        // super.start runs after registry is set but before the configurator or any delegate
        // exists.
        super.start(instrumentationcontext, snapshotManager);
        // The configurator is created here but started only after all interceptor bindings are in
        // place.
        configurator = new TransactionMonitorConfigurator(instrumentationcontext);
        logDelegate = new TransactionMonitorDelegate(LOG, instrumentationcontext, LogInterceptionDefinition.log);
        logDelegate.register();
        // Registers every client-library binding before configurator.start and before the
        // definition and context delegates are registered.
        bindInterceptors();
        configurator.start();
        // createTransactionDefinition builds new bindings and gatherer configs on every call, so
        // each start registers fresh objects.
        definitionDelegate = new TransactionMonitorDelegate(LOG, instrumentationcontext, createTransactionDefinition());
        definitionDelegate.register();
        contextDelegate = new TransactionMonitorDelegate(LOG, instrumentationcontext, ContextInterceptionDefinition.definition);
        contextDelegate.register();
        if (flag)
        {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
    }

    /**
     * Builds a gatherer of type NAMES[11] reading the argument at position 0, with transformer
     * NAMES[9] given the two arguments NAMES[10] and NAMES[13]. Each call returns a new object.
     */
    private static MethodInvocationDataGathererConfig firstArgsConfig()
    {
        MethodInvocationDataGathererConfig methodinvocationdatagathererconfig = new MethodInvocationDataGathererConfig();
        methodinvocationdatagathererconfig.setGathererType(NAMES[11]);
        methodinvocationdatagathererconfig.setPosition(Integer.valueOf(0));
        String as[] = new String[2];
        as[0] = NAMES[10];
        as[1] = NAMES[13];
        ObjectDataTransformer objectdatatransformer = new ObjectDataTransformer(NAMES[9], as);
        methodinvocationdatagathererconfig.setObjectDataTransformer(objectdatatransformer);
        return methodinvocationdatagathererconfig;
    }

    /**
     * Same shape as firstArgsConfig, but it reads position 1 and passes a single transformer
     * argument, NAMES[15].
     */
    private static MethodInvocationDataGathererConfig secondArgConfig()
    {
        MethodInvocationDataGathererConfig methodinvocationdatagathererconfig = new MethodInvocationDataGathererConfig();
        methodinvocationdatagathererconfig.setGathererType(NAMES[11]);
        methodinvocationdatagathererconfig.setPosition(Integer.valueOf(1));
        String as[] = new String[1];
        as[0] = NAMES[15];
        ObjectDataTransformer objectdatatransformer = new ObjectDataTransformer(NAMES[9], as);
        methodinvocationdatagathererconfig.setObjectDataTransformer(objectdatatransformer);
        return methodinvocationdatagathererconfig;
    }

    /**
     * Uses gatherer type NAMES[12] and, unlike the other three builders, sets no position.
     */
    private static MethodInvocationDataGathererConfig targetObjectConfig()
    {
        MethodInvocationDataGathererConfig methodinvocationdatagathererconfig = new MethodInvocationDataGathererConfig();
        methodinvocationdatagathererconfig.setGathererType(NAMES[12]);
        String as[] = new String[1];
        as[0] = NAMES[10];
        ObjectDataTransformer objectdatatransformer = new ObjectDataTransformer(NAMES[9], as);
        methodinvocationdatagathererconfig.setObjectDataTransformer(objectdatatransformer);
        return methodinvocationdatagathererconfig;
    }

    /**
     * Matches firstArgsConfig in gatherer type and position 0, but passes only NAMES[10] to the
     * transformer.
     */
    private static MethodInvocationDataGathererConfig targetArgConfig()
    {
        MethodInvocationDataGathererConfig methodinvocationdatagathererconfig = new MethodInvocationDataGathererConfig();
        methodinvocationdatagathererconfig.setGathererType(NAMES[11]);
        methodinvocationdatagathererconfig.setPosition(Integer.valueOf(0));
        String as[] = new String[1];
        as[0] = NAMES[10];
        ObjectDataTransformer objectdatatransformer = new ObjectDataTransformer(NAMES[9], as);
        methodinvocationdatagathererconfig.setObjectDataTransformer(objectdatatransformer);
        return methodinvocationdatagathererconfig;
    }

    /**
     * Collects four interceptor bindings into one TransactionDefinition named NAMES[23].
     */
    private TransactionDefinition createTransactionDefinition()
    {
        Set set = new HashSet();
        // Calls the five-argument overload directly with capture at method end off. The next two
        // bindings go through the four-argument overload and so capture at method end.
        set.add(bindMethodInterceptor(NAMES[25], NAMES[18], ActivityProducerInProcessCorrelationInterceptor.class, firstArgsConfig(), false));
        set.add(bindMethodInterceptor(NAMES[24], NAMES[17], targetArgConfig(), TransactionMonitorInterceptor.class));
        set.add(bindMethodInterceptor(NAMES[20], NAMES[17], targetObjectConfig(), ActivityProducerInProcessCorrelationInterceptor.class));
        // The fourth binding matches by full signature: method NAMES[19] taking NAMES[16] then
        // NAMES[22] in class NAMES[21]. The bindings built by bindMethodInterceptor match by
        // method name alone.
        MethodSignature methodsignature = new MethodSignature(NAMES[19], (new String[] {
            NAMES[16], NAMES[22]
        }));
        MethodMatchRule methodmatchrule = new MethodMatchRule(NAMES[21], methodsignature);
        InterceptorBinding interceptorbinding = new InterceptorBinding(methodmatchrule, TransactionMonitorInterceptor.class);
        ExitCallConfig exitcallconfig = new ExitCallConfig();
        exitcallconfig.setActivity(null);
        exitcallconfig.setContextBased(false);
        exitcallconfig.setCapturedOnMethodEnd(false);
        // secondArgConfig is called twice, so the data gatherer and the naming rule's payload
        // pointer hold separate config objects with equal settings.
        exitcallconfig.setDataGathererConfig(secondArgConfig());
        CustomActivityNamingRule customactivitynamingrule = new CustomActivityNamingRule();
        customactivitynamingrule.setPayloadPointerConfig(secondArgConfig());
        exitcallconfig.setNamingConfig(new CustomActivityNamingRule[] {
            customactivitynamingrule
        });
        interceptorbinding.setConfig(exitcallconfig);
        set.add(interceptorbinding);
        return new TransactionDefinition(NAMES[23], set);
    }

    /**
     * Convenience form: reorders its arguments for the five-argument overload and fixes capture at
     * method end to true.
     */
    private static InterceptorBinding bindMethodInterceptor(String className, String methodName, MethodInvocationDataGathererConfig methodinvocationdatagathererconfig, Class<? extends AMethodInterceptor> interceptorClass)
    {
        return bindMethodInterceptor(className, methodName, interceptorClass, methodinvocationdatagathererconfig, true);
    }

    /**
     * Every binding built here matches the method name by exact equality, leaves the activity null
     * and turns context-based off. Callers vary only the class, method, interceptor, gatherer and
     * capture timing.
     */
    private static InterceptorBinding bindMethodInterceptor(String className, String methodName, Class<? extends AMethodInterceptor> interceptorClass, MethodInvocationDataGathererConfig methodinvocationdatagathererconfig, boolean flag)
    {
        MethodMatchRule methodmatchrule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
        InterceptorBinding interceptorbinding = new InterceptorBinding((MatchCriteria2) methodmatchrule, interceptorClass);
        ExitCallConfig exitcallconfig = new ExitCallConfig();
        exitcallconfig.setActivity(null);
        exitcallconfig.setContextBased(false);
        exitcallconfig.setCapturedOnMethodEnd(flag);
        exitcallconfig.setDataGathererConfig(methodinvocationdatagathererconfig);
        interceptorbinding.setConfig(exitcallconfig);
        return interceptorbinding;
    }

    private void bindInterceptors()
    {
        // When true, the async-client loop below registers only the first routine name.
        boolean monitorServiceFlag = AgentFlags.monitorServiceFlag;
        MethodMatchRule httpClientRule = new MethodMatchRule(HTTP_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, HTTP_CLIENT_METHOD));
        InterceptorBinding httpClientBinding = new InterceptorBinding(httpClientRule, HttpURLConnectionExitInterceptor.class);
        // Only HTTP_CLIENT_CLASS also receives a class-level match rule, and the same rule is
        // added again for the completion binding. Every other target registers just its
        // interceptor binding.
        registry.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, HTTP_CLIENT_CLASS)));
        registry.getInterceptorRegistry().register(httpClientBinding);
        // A second method on the same class is bound to the same interceptor class, so both the
        // call and its completion are intercepted.
        MethodMatchRule httpClientCompletionRule = new MethodMatchRule(HTTP_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, HTTP_CLIENT_COMPLETION_METHOD));
        InterceptorBinding httpClientCompletionBinding = new InterceptorBinding(httpClientCompletionRule, HttpURLConnectionExitInterceptor.class);
        registry.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, HTTP_CLIENT_CLASS)));
        registry.getInterceptorRegistry().register(httpClientCompletionBinding);
        MethodMatchRule okHttpDecoratorRule = new MethodMatchRule(OK_HTTP_DECORATOR_CLASS, new StringMatch(StringMatchType.EQUALS, OK_HTTP_DECORATOR_METHOD));
        InterceptorBinding okHttpDecoratorBinding = new InterceptorBinding(okHttpDecoratorRule, OkHttpDecoratorInterceptor.class);
        registry.getInterceptorRegistry().register(okHttpDecoratorBinding);
        // SHARED_METHOD_NAME is reused as the method name for this binding and for the HTTP4
        // signature, both NING bindings and the decorated-client binding.
        MethodMatchRule okHttpUrlRule = new MethodMatchRule(OK_HTTP_URL_CLASS, new StringMatch(StringMatchType.EQUALS, SHARED_METHOD_NAME));
        InterceptorBinding okHttpUrlBinding = new InterceptorBinding(okHttpUrlRule, OkHttpURLExitInterceptor.class);
        registry.getInterceptorRegistry().register(okHttpUrlBinding);
        // The decorator class is bound in InterceptorClassRegistryBoot before its ClassMatchRule2
        // binding is registered; HttpClientTransactionDecorator below follows the same order.
        InterceptorClassRegistryBoot.bindClass(ApacheHttp4TransactionDecorator.class.getName(), ApacheHttp4TransactionDecorator.class);
        // The signature is built from SHARED_METHOD_NAME, NAMES[8] and three parameter types, and
        // is matched at class level on NAMES[3].
        MethodSignature apacheHttp4Signature = new MethodSignature(SHARED_METHOD_NAME, NAMES[8], (new String[] {
            NAMES[1], NAMES[4], NAMES[2]
        }));
        ClassMatchRule2 apacheHttp4Rule = new ClassMatchRule2(NAMES[3], apacheHttp4Signature);
        InterceptorBinding apacheHttp4Binding = new InterceptorBinding(apacheHttp4Rule, ApacheHttp4TransactionDecorator.class);
        registry.getInterceptorRegistry().register(apacheHttp4Binding);
        // This signature requires two parameters in order, NAMES[5] then NAMES[0].
        MethodSignature requestSignature = new MethodSignature(REQUEST_SIGNATURE_METHOD, (new String[] {
            NAMES[5], NAMES[0]
        }));
        MethodMatchRule requestSignatureRule = new MethodMatchRule(REQUEST_SIGNATURE_CLASS, requestSignature);
        InterceptorBinding requestSignatureBinding = new InterceptorBinding(requestSignatureRule, HttpRequestSignatureInterceptor.class);
        registry.getInterceptorRegistry().register(requestSignatureBinding);
        MethodMatchRule apacheHttpRule = new MethodMatchRule(APACHE_HTTP_CLASS, new StringMatch(StringMatchType.EQUALS, APACHE_HTTP_METHOD));
        InterceptorBinding apacheHttpBinding = new InterceptorBinding(apacheHttpRule, ApacheHttpTransactionDecorator.class);
        registry.getInterceptorRegistry().register(apacheHttpBinding);
        MethodMatchRule tibcoBwTransportRule = new MethodMatchRule(TIBCO_BW_TRANSPORT_CLASS, new StringMatch(StringMatchType.EQUALS, TIBCO_BW_TRANSPORT_METHOD));
        InterceptorBinding tibcoBwTransportBinding = new InterceptorBinding(tibcoBwTransportRule, TibcoBWServletTransportInterceptor.class);
        registry.getInterceptorRegistry().register(tibcoBwTransportBinding);
        MethodMatchRule synapseRule = new MethodMatchRule(SYNAPSE_CLASS, new StringMatch(StringMatchType.EQUALS, SYNAPSE_METHOD));
        InterceptorBinding synapseBinding = new InterceptorBinding(synapseRule, SynapseCorrelationInterceptor.class);
        registry.getInterceptorRegistry().register(synapseBinding);
        // Each routine name gets its own binding to AsyncClientExitInterceptor; with the flag set,
        // only the first of the three names is registered.
        for (String s : ASYNC_CLIENT_ROUTINE_NAMES)
        {
            MethodMatchRule asyncClientRule = new MethodMatchRule(ASYNC_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, s));
            InterceptorBinding asyncClientBinding = new InterceptorBinding(asyncClientRule, AsyncClientExitInterceptor.class);
            registry.getInterceptorRegistry().register(asyncClientBinding);
            if (monitorServiceFlag)
            {
                break;
            }
        }
        // Registered outside the loop, so the service flag never skips the completion binding.
        MethodMatchRule asyncClientCompletionRule = new MethodMatchRule(ASYNC_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, ASYNC_CLIENT_COMPLETION_METHOD));
        InterceptorBinding asyncClientCompletionBinding = new InterceptorBinding(asyncClientCompletionRule, AsyncClientExitInterceptor.class);
        registry.getInterceptorRegistry().register(asyncClientCompletionBinding);
        // Two classes share the interceptor NingAsyncHttpInterceptor and the same method name, so
        // a call through either one is intercepted.
        MethodMatchRule ningAsyncHttpRule = new MethodMatchRule(NING_ASYNC_HTTP_CLASS, new StringMatch(StringMatchType.EQUALS, SHARED_METHOD_NAME));
        InterceptorBinding ningAsyncHttpBinding = new InterceptorBinding(ningAsyncHttpRule, NingAsyncHttpInterceptor.class);
        registry.getInterceptorRegistry().register(ningAsyncHttpBinding);
        MethodMatchRule ningAsyncHttpAlternateRule = new MethodMatchRule(NING_ASYNC_HTTP_ALTERNATE_CLASS, new StringMatch(StringMatchType.EQUALS, SHARED_METHOD_NAME));
        InterceptorBinding ningAsyncHttpAlternateBinding = new InterceptorBinding(ningAsyncHttpAlternateRule, NingAsyncHttpInterceptor.class);
        registry.getInterceptorRegistry().register(ningAsyncHttpAlternateBinding);
        InterceptorClassRegistryBoot.bindClass(HttpClientTransactionDecorator.class.getName(), HttpClientTransactionDecorator.class);
        // Matched with ClassMatchRule2 on the class rather than MethodMatchRule, like the HTTP4
        // decorator above.
        ClassMatchRule2 decoratedClientRule = new ClassMatchRule2(DECORATED_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, SHARED_METHOD_NAME));
        InterceptorBinding decoratedClientBinding = new InterceptorBinding(decoratedClientRule, HttpClientTransactionDecorator.class);
        registry.getInterceptorRegistry().register(decoratedClientBinding);
        MethodSignature ribbonSignature = new MethodSignature(RIBBON_METHOD, NAMES[6], (new String[] {
            NAMES[7]
        }));
        // Uses a CONTAINS match, so any class whose name includes the fragment qualifies; every
        // other rule here uses EQUALS on the full name.
        MethodMatchRule ribbonRule = new MethodMatchRule(new StringMatch(StringMatchType.CONTAINS, RIBBON_CLASS_FRAGMENT), ribbonSignature);
        InterceptorBinding ribbonBinding = new InterceptorBinding(ribbonRule, RibbonHttpExitInterceptor.class);
        registry.getInterceptorRegistry().register(ribbonBinding);
    }

    @Override
    protected String getName()
    {
        // The service name is slot 14 of NAMES.
        return NAMES[14];
    }

    /**
     * Pre-step for every decoded constant. Only a one-character input gets an extra XOR with 0x13;
     * empty and longer inputs come back unchanged. Combined with decodeXorString's index-0 key 'X'
     * (0x58), a lone character ends up XORed with 0x13 ^ 0x58 = 0x4B.
     */
    private static char[] toXorChars(String s)
    {
        char ac[] = s.toCharArray();
        if (ac.length == 1)
        {
            ac[0] = (char)(ac[0] ^ 0x13);
        }
        return ac;
    }

    // XOR-decodes an obfuscated constant with a repeating five-character key
    private static String decodeXorString(char ac[])
    {
        // Changes the given array in place; every caller passes the fresh array returned by
        // toXorChars.
        for (int i = 0; i < ac.length; i++)
        {
            char c2;
            // The key cycles through the decimal values 88, 17, 32, 124, 19 by index mod 5; for
            // example, index 6 (6 % 5 = 1) uses 17.
            switch (i % 5)
            {
            case 0: // '\0'
                c2 = 'X';
                break;

            case 1: // '\001'
                c2 = '\021';
                break;

            case 2: // '\002'
                c2 = ' ';
                break;

            case 3: // '\003'
                c2 = '|';
                break;

            default:
                c2 = '\023';
                break;
            }
            ac[i] = (char)(ac[i] ^ c2);
        }

        // Interned so that equal decoded names share one pooled instance.
        return (new String(ac)).intern();
    }
}
