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
    private InstrumentationContext registry;
    private TransactionMonitorConfigurator configurator;
    private TransactionMonitorDelegate logDelegate;
    private TransactionMonitorDelegate definitionDelegate;
    private TransactionMonitorDelegate contextDelegate;
    private static final String NAMES[];

    static {
        String as[] = new String[26];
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
        ASYNC_CLIENT_ROUTINE_NAMES = new String[] {
            decodeXorString(toXorChars("")), decodeXorString(toXorChars("")), decodeXorString(toXorChars(""))
        };
    }

    @Override
    public void configure(TransactionMonitorConfig transactionmonitorconfig, boolean flag)
    {
        boolean flag1 = AgentFlags.monitorServiceFlag;
        List list = new ArrayList(transactionmonitorconfig.getBackendDiscoveryRules().size());
        for (BackendDiscoveryRule backenddiscoveryrule : transactionmonitorconfig.getBackendDiscoveryRules())
        {
            backenddiscoveryrule.applyPropertyMapping(ControllerConstants.HTTP_BACKEND_TYPE, ExitCallDefinitions.httpProperties);
            list.add(backenddiscoveryrule);
            if (flag1)
            {
                break;
            }
        }
        HttpExitCallMetadataFactory.createMetadata().configure(list, flag);
    }

    @Override
    public void start(InstrumentationContext instrumentationcontext, SnapshotManager snapshotcontext2)
    {
        boolean flag = AgentFlags.monitorServiceFlag;
        registry = instrumentationcontext;
        super.start(instrumentationcontext, snapshotcontext2);
        configurator = new TransactionMonitorConfigurator(instrumentationcontext);
        logDelegate = new TransactionMonitorDelegate(LOG, instrumentationcontext, LogInterceptionDefinition.log);
        logDelegate.register();
        bindInterceptors();
        configurator.start();
        definitionDelegate = new TransactionMonitorDelegate(LOG, instrumentationcontext, createTransactionDefinition());
        definitionDelegate.register();
        contextDelegate = new TransactionMonitorDelegate(LOG, instrumentationcontext, ContextInterceptionDefinition.definition);
        contextDelegate.register();
        if (flag)
        {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
    }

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

    private TransactionDefinition createTransactionDefinition()
    {
        Set set = new HashSet();
        set.add(bindMethodInterceptor(NAMES[25], NAMES[18], ActivityProducerInProcessCorrelationInterceptor.class, firstArgsConfig(), false));
        set.add(bindMethodInterceptor(NAMES[24], NAMES[17], targetArgConfig(), TransactionMonitorInterceptor.class));
        set.add(bindMethodInterceptor(NAMES[20], NAMES[17], targetObjectConfig(), ActivityProducerInProcessCorrelationInterceptor.class));
        MethodSignature methodsignature = new MethodSignature(NAMES[19], (new String[] {
            NAMES[16], NAMES[22]
        }));
        MethodMatchRule methodmatchrule1 = new MethodMatchRule(NAMES[21], methodsignature);
        InterceptorBinding interceptorbinding5 = new InterceptorBinding(methodmatchrule1, TransactionMonitorInterceptor.class);
        ExitCallConfig exitcallconfig1 = new ExitCallConfig();
        exitcallconfig1.setActivity(null);
        exitcallconfig1.setContextBased(false);
        exitcallconfig1.setCapturedOnMethodEnd(false);
        exitcallconfig1.setDataGathererConfig(secondArgConfig());
        CustomActivityNamingRule customactivitynamingrule = new CustomActivityNamingRule();
        customactivitynamingrule.setPayloadPointerConfig(secondArgConfig());
        exitcallconfig1.setNamingConfig(new CustomActivityNamingRule[] {
            customactivitynamingrule
        });
        interceptorbinding5.setConfig(exitcallconfig1);
        set.add(interceptorbinding5);
        return new TransactionDefinition(NAMES[23], set);
    }

    private static InterceptorBinding bindMethodInterceptor(String s, String s1, MethodInvocationDataGathererConfig methodinvocationdatagathererconfig, Class<? extends AMethodInterceptor> class1)
    {
        return bindMethodInterceptor(s, s1, class1, methodinvocationdatagathererconfig, true);
    }

    private static InterceptorBinding bindMethodInterceptor(String s, String s1, Class<? extends AMethodInterceptor> class1, MethodInvocationDataGathererConfig methodinvocationdatagathererconfig, boolean flag)
    {
        MethodMatchRule methodmatchrule = new MethodMatchRule(s, new StringMatch(StringMatchType.EQUALS, s1));
        InterceptorBinding interceptorbinding = new InterceptorBinding((MatchCriteria2) methodmatchrule, class1);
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
        boolean flag1 = AgentFlags.monitorServiceFlag;
        MethodMatchRule methodmatchrule4 = new MethodMatchRule(HTTP_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, HTTP_CLIENT_METHOD));
        InterceptorBinding interceptorbinding4 = new InterceptorBinding(methodmatchrule4, HttpURLConnectionExitInterceptor.class);
        registry.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, HTTP_CLIENT_CLASS)));
        registry.getInterceptorRegistry().register(interceptorbinding4);
        MethodMatchRule methodmatchrule5 = new MethodMatchRule(HTTP_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, HTTP_CLIENT_COMPLETION_METHOD));
        InterceptorBinding interceptorbinding5 = new InterceptorBinding(methodmatchrule5, HttpURLConnectionExitInterceptor.class);
        registry.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, HTTP_CLIENT_CLASS)));
        registry.getInterceptorRegistry().register(interceptorbinding5);
        MethodMatchRule methodmatchrule6 = new MethodMatchRule(OK_HTTP_DECORATOR_CLASS, new StringMatch(StringMatchType.EQUALS, OK_HTTP_DECORATOR_METHOD));
        InterceptorBinding interceptorbinding6 = new InterceptorBinding(methodmatchrule6, OkHttpDecoratorInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding6);
        MethodMatchRule methodmatchrule7 = new MethodMatchRule(OK_HTTP_URL_CLASS, new StringMatch(StringMatchType.EQUALS, SHARED_METHOD_NAME));
        InterceptorBinding interceptorbinding7 = new InterceptorBinding(methodmatchrule7, OkHttpURLExitInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding7);
        InterceptorClassRegistryBoot.bindClass(ApacheHttp4TransactionDecorator.class.getName(), ApacheHttp4TransactionDecorator.class);
        MethodSignature methodsignature1 = new MethodSignature(SHARED_METHOD_NAME, NAMES[8], (new String[] {
            NAMES[1], NAMES[4], NAMES[2]
        }));
        ClassMatchRule2 classmatchrule3 = new ClassMatchRule2(NAMES[3], methodsignature1);
        InterceptorBinding interceptorbinding9 = new InterceptorBinding(classmatchrule3, ApacheHttp4TransactionDecorator.class);
        registry.getInterceptorRegistry().register(interceptorbinding9);
        MethodSignature methodsignature2 = new MethodSignature(REQUEST_SIGNATURE_METHOD, (new String[] {
            NAMES[5], NAMES[0]
        }));
        MethodMatchRule methodmatchrule10 = new MethodMatchRule(REQUEST_SIGNATURE_CLASS, methodsignature2);
        InterceptorBinding interceptorbinding11 = new InterceptorBinding(methodmatchrule10, HttpRequestSignatureInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding11);
        MethodMatchRule methodmatchrule11 = new MethodMatchRule(APACHE_HTTP_CLASS, new StringMatch(StringMatchType.EQUALS, APACHE_HTTP_METHOD));
        InterceptorBinding interceptorbinding12 = new InterceptorBinding(methodmatchrule11, ApacheHttpTransactionDecorator.class);
        registry.getInterceptorRegistry().register(interceptorbinding12);
        MethodMatchRule methodmatchrule12 = new MethodMatchRule(TIBCO_BW_TRANSPORT_CLASS, new StringMatch(StringMatchType.EQUALS, TIBCO_BW_TRANSPORT_METHOD));
        InterceptorBinding interceptorbinding13 = new InterceptorBinding(methodmatchrule12, TibcoBWServletTransportInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding13);
        MethodMatchRule methodmatchrule13 = new MethodMatchRule(SYNAPSE_CLASS, new StringMatch(StringMatchType.EQUALS, SYNAPSE_METHOD));
        InterceptorBinding interceptorbinding14 = new InterceptorBinding(methodmatchrule13, SynapseCorrelationInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding14);
        for (String s : ASYNC_CLIENT_ROUTINE_NAMES)
        {
            MethodMatchRule methodmatchrule20 = new MethodMatchRule(ASYNC_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, s));
            InterceptorBinding interceptorbinding1 = new InterceptorBinding(methodmatchrule20, AsyncClientExitInterceptor.class);
            registry.getInterceptorRegistry().register(interceptorbinding1);
            if (flag1)
            {
                break;
            }
        }
        MethodMatchRule methodmatchrule16 = new MethodMatchRule(ASYNC_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, ASYNC_CLIENT_COMPLETION_METHOD));
        InterceptorBinding interceptorbinding16 = new InterceptorBinding(methodmatchrule16, AsyncClientExitInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding16);
        MethodMatchRule methodmatchrule17 = new MethodMatchRule(NING_ASYNC_HTTP_CLASS, new StringMatch(StringMatchType.EQUALS, SHARED_METHOD_NAME));
        InterceptorBinding interceptorbinding17 = new InterceptorBinding(methodmatchrule17, NingAsyncHttpInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding17);
        MethodMatchRule methodmatchrule18 = new MethodMatchRule(NING_ASYNC_HTTP_ALTERNATE_CLASS, new StringMatch(StringMatchType.EQUALS, SHARED_METHOD_NAME));
        InterceptorBinding interceptorbinding18 = new InterceptorBinding(methodmatchrule18, NingAsyncHttpInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding18);
        InterceptorClassRegistryBoot.bindClass(HttpClientTransactionDecorator.class.getName(), HttpClientTransactionDecorator.class);
        ClassMatchRule2 classmatchrule1 = new ClassMatchRule2(DECORATED_CLIENT_CLASS, new StringMatch(StringMatchType.EQUALS, SHARED_METHOD_NAME));
        InterceptorBinding interceptorbinding19 = new InterceptorBinding(classmatchrule1, HttpClientTransactionDecorator.class);
        registry.getInterceptorRegistry().register(interceptorbinding19);
        MethodSignature methodsignature3 = new MethodSignature(RIBBON_METHOD, NAMES[6], (new String[] {
            NAMES[7]
        }));
        MethodMatchRule methodmatchrule19 = new MethodMatchRule(new StringMatch(StringMatchType.CONTAINS, RIBBON_CLASS_FRAGMENT), methodsignature3);
        InterceptorBinding interceptorbinding20 = new InterceptorBinding(methodmatchrule19, RibbonHttpExitInterceptor.class);
        registry.getInterceptorRegistry().register(interceptorbinding20);
    }

    @Override
    protected String getName()
    {
        return NAMES[14];
    }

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
        for (int i = 0; i < ac.length; i++)
        {
            char c2;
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

        return (new String(ac)).intern();
    }
}
