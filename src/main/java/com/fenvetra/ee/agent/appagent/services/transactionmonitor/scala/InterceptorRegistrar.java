/*
 * Registers method interceptors with an instrumentation session, each tied to an exact class and
 * method name plus a data-gatherer configuration. The two public entry points differ only in the
 * gatherer type they set and in whether they set a position. Both pass through registerRule, which
 * wraps the gatherer config in a disabled ExitCallConfig with no exit-point name, attaches it to a
 * binding and adds that binding to the session.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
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

public class InterceptorRegistrar {
    /**
     * Index 0 is the single argument for the transformer, 1 and 3 are the gatherer types of the
     * two entry points, and 2 is the transformer's first argument.
     */
    private static final String[] strings = new String[]{
        DecodeString("".toCharArray()),
        DecodeString("".toCharArray()),
        DecodeString("".toCharArray()),
        DecodeString("".toCharArray())
    };

    /**
     * Accepts only ActivityProducerInProcessCorrelationInterceptor subclasses. It is the only
     * entry point that sets the gatherer position, and it sets it to 0.
     */
    public static void registerGatherer(InstrumentationSession session, String targetClass, String targetMethod, Class<? extends ActivityProducerInProcessCorrelationInterceptor> activityProducerInterceptor) {
        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        gathererConfig.setGathererType(strings[1]);
        gathererConfig.setPosition(0);
        gathererConfig.setObjectDataTransformer(new ObjectDataTransformer(strings[2], new String[]{strings[0]}));
        InterceptorRegistrar.registerRule(session, targetClass, targetMethod, activityProducerInterceptor, gathererConfig);
    }

    /**
     * Same as registerGatherer except for the gatherer type. It leaves position at whatever
     * MethodInvocationDataGathererConfig starts with, and it accepts any
     * TransactionMonitorInterceptor subclass.
     */
    public static void registerNamedGatherer(InstrumentationSession session, String targetClass, String targetMethod, Class<? extends TransactionMonitorInterceptor> activityProducerInterceptor) {
        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        gathererConfig.setGathererType(strings[3]);
        gathererConfig.setObjectDataTransformer(new ObjectDataTransformer(strings[2], new String[]{strings[0]}));
        InterceptorRegistrar.registerRule(session, targetClass, targetMethod, activityProducerInterceptor, gathererConfig);
    }

    private static void registerRule(InstrumentationSession session, String targetClass, String targetMethod, Class<? extends AMethodInterceptor> interceptor, MethodInvocationDataGathererConfig config) {
        // The method name is matched with EQUALS against targetMethod as given, with no pattern
        // matching.
        MethodMatchRule rule = new MethodMatchRule(targetClass, new StringMatch(StringMatchType.EQUALS, targetMethod));
        // The bounded Class is cast to raw Class so that it can be passed to the
        // InterceptorBinding constructor.
        InterceptorBinding binding = new InterceptorBinding((MatchCriteria2)rule, (Class)interceptor);
        ExitCallConfig activityProducerConfig = new ExitCallConfig();
        // The binding carries the gatherer config, while the exit call itself is marked disabled
        // and given a null exit-point name.
        activityProducerConfig.setExitPointName(null);
        activityProducerConfig.setEnabled(false);
        activityProducerConfig.setDataGathererConfig(config);
        binding.setConfig(activityProducerConfig);
        // The binding is complete, including its config, before it is handed to the session.
        session.addBinding(binding);
    }

    // XOR-decodes an embedded string constant.
    private static String DecodeString(char[] chars) {
        // Same five-position XOR cycle as the other string helpers, but with its own keys, 121,
        // 108, 51, 81 and 15.
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0: {
                    chars[i] = (char) (chars[i] ^ 121);
                    break;
                }
                case 1: {
                    chars[i] = (char) (chars[i] ^ 108);
                    break;
                }
                case 2: {
                    chars[i] = (char) (chars[i] ^ 51);
                    break;
                }
                case 3: {
                    chars[i] = (char) (chars[i] ^ 81);
                    break;
                }
                default: {
                    chars[i] = (char) (chars[i] ^ 15);
                }
            }
        }
        return new String(chars).intern();
    }
}
