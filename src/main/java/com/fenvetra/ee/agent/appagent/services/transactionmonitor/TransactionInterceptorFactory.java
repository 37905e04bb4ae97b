/*
 * Builds InterceptorBinding objects that tie a class-name and method-name match to an interceptor
 * class. forInterceptor wraps its patterns in a MethodMatchRule, and forTransformer wraps them in
 * a ClassMatchRule2. Both use CONTAINS matches and a fresh data-gatherer config from
 * defaultConfig, and assemble attaches that config through a disabled ExitCallConfig.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class TransactionInterceptorFactory
{
    /**
     * Filled once at class initialization. Entry 0 sets the gatherer type, and entries 1 and 2 are
     * the arguments of the ObjectDataTransformer built in defaultConfig.
     */
    private static final String[] strings = { decode(""), decode(""), decode("") };

    // Reverses the rotating XOR masking of a stored string.
    private static String decode(String encoded)
    {
        // Each character is XORed in place with one of five keys chosen by its position modulo 5.
        // Unlike the matcher's version, there is no extra step for one-character strings.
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

    /**
     * Both patterns become CONTAINS matches, so a pattern matches any name containing it. For
     * example, the class pattern "Order" matches com.shop.OrderService.
     */
    static InterceptorBinding forInterceptor(String classNamePattern, String methodNamePattern, Class<? extends ActivityProducerInProcessCorrelationInterceptor> activityProducerClass)
    {
        MethodInvocationDataGathererConfig dataGathererConfig = defaultConfig();

        return buildInterceptorInstrumentation(new StringMatch(StringMatchType.CONTAINS, classNamePattern), new StringMatch(StringMatchType.CONTAINS, methodNamePattern), activityProducerClass, dataGathererConfig);
    }

    /**
     * Same wrapping as forInterceptor, but the result goes to the ClassMatchRule2 path and the
     * target class must extend TransactionMonitorInterceptor.
     */
    static InterceptorBinding forTransformer(String classNamePattern, String methodNamePattern, Class<? extends TransactionMonitorInterceptor> transactionMonitorClass)
    {
        MethodInvocationDataGathererConfig dataGathererConfig = defaultConfig();

        return buildTransformerInstrumentation(new StringMatch(StringMatchType.CONTAINS, classNamePattern), new StringMatch(StringMatchType.CONTAINS, methodNamePattern), transactionMonitorClass, dataGathererConfig);
    }

    private static MethodInvocationDataGathererConfig defaultConfig()
    {
        // Each call builds a new config, so every binding gets its own instance rather than a
        // shared one.
        MethodInvocationDataGathererConfig dataGathererConfig = new MethodInvocationDataGathererConfig();

        dataGathererConfig.setGathererType(strings[0]);

        dataGathererConfig.setObjectDataTransformer(new ObjectDataTransformer(strings[1], new String[] { strings[2] }));

        return dataGathererConfig;
    }

    /** The interceptor's methods: those named by the method pattern in the classes named by the class pattern. */
    private static InterceptorBinding buildInterceptorInstrumentation(StringMatch classNamePatternMatch, StringMatch methodNamePatternMatch, Class<? extends AMethodInterceptor> matchRuleClass, MethodInvocationDataGathererConfig dataGathererConfig)
    {
        return assemble(new MethodMatchRule(classNamePatternMatch, methodNamePatternMatch), matchRuleClass, dataGathererConfig);
    }

    /** The transformer's methods: those named by the method pattern in any class whose supertypes the class pattern names. */
    private static InterceptorBinding buildTransformerInstrumentation(StringMatch classNamePatternMatch, StringMatch methodNamePatternMatch, Class<? extends AMethodInterceptor> matchRuleClass, MethodInvocationDataGathererConfig dataGathererConfig)
    {
        return assemble(new ClassMatchRule2(classNamePatternMatch, methodNamePatternMatch), matchRuleClass, dataGathererConfig);
    }

    private static InterceptorBinding assemble(MatchCriteria2 rules, Class<? extends AMethodInterceptor> matchRuleClass, MethodInvocationDataGathererConfig dataGathererConfig)
    {
        // The binding is created from the match criteria and interceptor class, and the config is
        // attached afterwards through setConfig.
        InterceptorBinding pointcut = new InterceptorBinding(rules, matchRuleClass);

        ExitCallConfig exitCallConfig = new ExitCallConfig();

        // Exit-call tracking is switched off, but the config still carries the data-gatherer
        // settings that the binding receives.
        exitCallConfig.setEnabled(false);

        exitCallConfig.setDataGathererConfig(dataGathererConfig);

        pointcut.setConfig(exitCallConfig);

        return pointcut;
    }
}
