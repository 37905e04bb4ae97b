/*
 * Builds and registers the agent's transaction-discovery instrumentation. The constructor binds
 * PojoEntryPointInterceptor in the interceptor class registry, builds a TransactionDefinition with
 * two interceptor bindings, and wraps it with the logger and instrumentation context in a
 * TransactionMonitorDelegate. start must be called afterwards to register that delegate. The first
 * binding selects classes and methods by one StringMatch and attaches PojoEntryPointInterceptor.
 * The second selects classes through BeanInvocationFilter and attaches HttpUrlInterceptor, and
 * both bindings pass the same targetClassName set to IncludeBuiltinModules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionMonitorDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IncludeBuiltinModules;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNameMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PojoEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Binds the interceptor classes and sets up the instrumentation of the classes that are used
 * for transaction discovery.
 */
public class TransactionMonitorConfigurator {

    private static Logger logger;
    private final TransactionMonitorDelegate engine;

    private static final String[] strings;

    static {
        String[] ss = new String[2];
        // These assignments come before the field declarations at the end of the class, which Java
        // allows because the block only writes the fields; reading them here by simple name would
        // not compile.
        matchValue = decodeString(xorToChars(""));
        targetClassName = decodeString(xorToChars(""));
        ss[0] = decodeString(xorToChars(""));
        ss[1] = decodeString(xorToChars(""));
        strings = ss;
        logger = Logger.getLogger(decodeString(xorToChars("")));
    }

    public TransactionMonitorConfigurator(InstrumentationContext ctx) {
        boolean DBG = AgentFlags.state != 0;

        // Runs before the delegate is built, so the interceptor class is registered before the
        // definition that names it exists.
        bindInterceptorClasses();

        engine =
                new TransactionMonitorDelegate(
                        logger,
                        ctx,
                        createConfiguration());
        if (AgentFlags.flipped) {
            AgentFlags.state = DBG ? 0 : 1;
        }
    }

    /**
     * Starts the transaction engine.
     */
    public void start() {
        // Construction alone instruments nothing; the delegate is registered only here.
        engine.register();
    }

    private void bindInterceptorClasses() {
        InterceptorClassRegistryBoot.bindClass(
                PojoEntryPointInterceptor.class.getName(), PojoEntryPointInterceptor.class);
    }

    private TransactionDefinition createConfiguration() {
        // Raw set of InterceptorBinding objects, handed as a whole to TransactionDefinition.
        Set boundInterceptors = new HashSet();

        // One rule is shared by both the class-name matcher and the method-name matcher.
        StringMatch targetRule = new StringMatch(strings[0], matchValue);
        ClassNameMatcher mctx = new ClassNameMatcher(targetRule);
        MethodNameMatcher mhttpctx = new MethodNameMatcher(targetRule);

        ClassFilter cf = new ClassFilter();

        // Both criteria pass a one-element set holding targetClassName to IncludeBuiltinModules.
        MatchCriteria2 txMatchPoint =
                new MatchCriteria2(
                        mctx,
                        mhttpctx,
                        cf,
                        new IncludeBuiltinModules(Collections.singleton(targetClassName)));
        InterceptorBinding binding = new InterceptorBinding(txMatchPoint, PojoEntryPointInterceptor.class);
        boundInterceptors.add(binding);

        // create match point criteria
        BeanInvocationFilter beanFinder = new BeanInvocationFilter(this);
        MatchCriteria2 txMatchPoint2 =
                new MatchCriteria2(
                        beanFinder,
                        new DefaultMethodFilter(),
                        new ClassFilter(),
                        new IncludeBuiltinModules(Collections.singleton(targetClassName)));

        // HttpUrlInterceptor is referenced by its fully qualified name and, unlike
        // PojoEntryPointInterceptor, is not bound in bindInterceptorClasses.
        InterceptorBinding binding2 =
                new InterceptorBinding(
                        txMatchPoint2,
                        com.fenvetra.ee.agent.appagent.services.transactionmonitor
                                .http.HttpUrlInterceptor.class);
        boundInterceptors.add(binding2);

        // strings[1] is the name given to the definition.
        return new TransactionDefinition(strings[1], boundInterceptors);
    }

    private static char[] xorToChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x31;
        }
        return cs;
    }

    // Reverses the XOR masking of the string constants.
    private static String decodeString(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 49;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    /**
     * Declared after the static block that assigns both of these fields.
     */
    private static final String targetClassName;
    private static final String matchValue;
}
