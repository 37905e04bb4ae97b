package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePatternMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassPatternRuntimeMatchCriteria;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultRuntimeMatchCriteria;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorMethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuntimeMatchCriteria;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformerMethodMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class TransactionInterceptorFactory
{
    private static final String[] strings = { decode(""), decode(""), decode("") };

    // Reverses the rotating XOR masking of a stored string.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;

            switch (i % 5)
            {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 37;
                    break;
            }

            chars[i] = (char)(chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    static InstrumentationPoint forInterceptor(String classNamePattern, String methodNamePattern, Class<? extends ActivityProducerInProcessCorrelationInterceptor> activityProducerClass)
    {
        MethodInvocationDataGathererConfig dataGathererConfig = defaultConfig();

        return buildInterceptorInstrumentation(new StringMatch(StringMatchType.CONTAINS, classNamePattern), new StringMatch(StringMatchType.CONTAINS, methodNamePattern), activityProducerClass, dataGathererConfig);
    }

    static InstrumentationPoint forTransformer(String classNamePattern, String methodNamePattern, Class<? extends TransactionMonitorInterceptor> transactionMonitorClass)
    {
        MethodInvocationDataGathererConfig dataGathererConfig = defaultConfig();

        return buildTransformerInstrumentation(new StringMatch(StringMatchType.CONTAINS, classNamePattern), new StringMatch(StringMatchType.CONTAINS, methodNamePattern), transactionMonitorClass, dataGathererConfig);
    }

    private static MethodInvocationDataGathererConfig defaultConfig()
    {
        MethodInvocationDataGathererConfig dataGathererConfig = new MethodInvocationDataGathererConfig();

        dataGathererConfig.setGathererType(strings[0]);

        dataGathererConfig.setObjectDataTransformer(new ObjectDataTransformer(strings[1], new String[] { strings[2] }));

        return dataGathererConfig;
    }

    private static InstrumentationPoint buildInterceptorInstrumentation(StringMatch classNamePatternMatch, StringMatch methodNamePatternMatch, Class<? extends AMethodInterceptor> matchRuleClass, MethodInvocationDataGathererConfig dataGathererConfig)
    {
        ClassMatcher classMatch = new ClassNamePatternMatcher(classNamePatternMatch);

        MethodMatcher methodMatch = new InterceptorMethodMatcher(classNamePatternMatch);

        RuntimeMatchCriteria runtimeMatchCriteria = new DefaultRuntimeMatchCriteria();

        return assemble(classMatch, methodMatch, runtimeMatchCriteria, methodNamePatternMatch, matchRuleClass, dataGathererConfig);
    }

    private static InstrumentationPoint buildTransformerInstrumentation(StringMatch classNamePatternMatch, StringMatch methodNamePatternMatch, Class<? extends AMethodInterceptor> matchRuleClass, MethodInvocationDataGathererConfig dataGathererConfig)
    {
        ClassMatcher classMatch = new DefaultClassMatcher();

        MethodMatcher methodMatch = new TransformerMethodMatcher(classNamePatternMatch);

        RuntimeMatchCriteria runtimeMatchCriteria = new ClassPatternRuntimeMatchCriteria(classNamePatternMatch);

        return assemble(classMatch, methodMatch, runtimeMatchCriteria, methodNamePatternMatch, matchRuleClass, dataGathererConfig);
    }

    private static InstrumentationPoint assemble(ClassMatcher classMatch, MethodMatcher methodMatch, RuntimeMatchCriteria runtimeMatchCriteria, StringMatch methodNamePatternMatch, Class<? extends AMethodInterceptor> matchRuleClass, MethodInvocationDataGathererConfig dataGathererConfig)
    {
        MethodNameFilter methodNamePatternFilter = new MethodNameFilter(methodNamePatternMatch);

        MatchRuleSet rules = new MatchRuleSet(classMatch, methodMatch, runtimeMatchCriteria, methodNamePatternFilter);

        InstrumentationPoint pointcut = new InstrumentationPoint(rules, (Class) matchRuleClass);

        ExitCallConfig exitCallConfig = new ExitCallConfig();

        exitCallConfig.setProperties(null);

        exitCallConfig.setEnabled(false);

        exitCallConfig.setDataGathererConfig(dataGathererConfig);

        pointcut.setExitCallConfig(exitCallConfig);

        return pointcut;
    }
}
