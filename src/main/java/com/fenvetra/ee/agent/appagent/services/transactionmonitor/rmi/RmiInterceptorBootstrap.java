/*
 * Sets up JRMP exit-point interception in two separate entry points. bindInterceptor gives the
 * fast registry a new JrmpExitPointInterceptor instance. registerRmiInterceptor opens an
 * instrumentation session, adds one binding whose rule matches a name exactly, and commits it. A
 * commit failure is logged through the exception and not rethrown, so callers see a normal return
 * either way.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * Registers the RMI interceptor binding.
 */
public class RmiInterceptorBootstrap {

    /**
     * This public name labels the single MethodMatchRule built in registerRmiInterceptor.
     */
    public static final String matcherName;

    private static final String strings[];

    /**
     * Unlike the interceptors, this version makes no extra adjustment for one-character inputs.
     */
    private static char[] stringToXorChars(String s) {
        return s.toCharArray();
    }

    /**
     * Keys cycle by index modulo 5, for example index 4 uses key 60 and index 9 uses key 60 again.
     */
    private static String xorDecode(char chars[]) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            char aChar = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (aChar ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Index 0 is the exact match string, 1 the suffix for the commit-failure log and 2 the
        // opening info message.
        final String decoded[] = new String[3];
        matcherName = xorDecode(stringToXorChars(""));
        decoded[0] = xorDecode(stringToXorChars(""));
        decoded[1] = xorDecode(stringToXorChars(""));
        decoded[2] = xorDecode(stringToXorChars(""));
        strings = decoded;
    }

    /**
     * Each call creates and binds a new interceptor instance.
     */
    public static void bindInterceptor() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JrmpExitPointInterceptor());
    }

    public static void registerRmiInterceptor(Logger logger, InstrumentationContext context) {
        logger.info(strings[2]);

        // The session is begun before any binding is added, and nothing is applied until commit.
        InstrumentationSession session = new InstrumentationSession(logger, context);
        session.begin();
        // The EQUALS match type means the rule applies only to an exact string.
        StringMatch match = new StringMatch(StringMatchType.EQUALS, strings[0]);
        MethodMatchRule rule = new MethodMatchRule(matcherName, match);
        // The binding names the interceptor class, whereas bindInterceptor supplies the instance.
        session.addBinding(new InterceptorBinding(rule, JrmpExitPointInterceptor.class));

        try {
            // On InstrumentationException, the exception logs itself under this class's simple
            // name plus a suffix, and the method then returns normally.
            session.commit();
        } catch (InstrumentationException e) {
            e.log(logger, RmiInterceptorBootstrap.class.getSimpleName() + strings[1]);
        }
    }
}
