/*
 * Registers one instrumentation binding that attaches WebServiceExitPointInterceptor to methods
 * picked by a MethodMatchRule built from definitionName and an EQUALS string match on matchValue.
 * The constructor creates the InstrumentationSession and binds the interceptor class in the boot
 * registry under its class name. register() then resets the session, adds the binding and commits
 * it. A commit failure is logged rather than thrown, so register() always returns normally. The
 * constructor has to run first because it is what creates the session that register() uses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class TransactionDefinitionInstaller
{
    private static Logger log;

    public static final String definitionName;

    public static final String matchValue;

    /**
     * One session per installer, created in the constructor and reused by every register() call.
     */
    private InstrumentationSession engine;

    /**
     * Appended to the simple class name to form the source label when a commit failure is logged.
     */
    private static final String suffix = decodeString(stringToChars(""));

    static {
        matchValue = decodeString(stringToChars(""));
        definitionName = decodeString(stringToChars(""));
        log = Logger.getLogger(decodeString(stringToChars("")));
    }

    public TransactionDefinitionInstaller(InstrumentationContext context)
    {
        // The session gets this class's logger, so instrumentation messages land in the same log
        // category as this class.
        engine = new InstrumentationSession(log, context);
        // The interceptor class is bound under its own name before any binding refers to it.
        InterceptorClassRegistryBoot.bindClass(WebServiceExitPointInterceptor.class.getName(), WebServiceExitPointInterceptor.class);
    }

    public void register() {
        // The reset comes before the add, so the binding committed below is the one added in this
        // call.
        engine.reset();

        MethodMatchRule rule = new MethodMatchRule(definitionName, new StringMatch(StringMatchType.EQUALS, matchValue));
        InterceptorBinding binding = new InterceptorBinding(rule, WebServiceExitPointInterceptor.class);

        engine.addBinding(binding);
        try {
            engine.commit();
        } catch (InstrumentationException e) {
            // The exception is logged and then dropped, so a failed commit leaves register()
            // returning as if it had succeeded.
            e.log(log, getClass().getSimpleName() + suffix);
        }
    }

    /**
     * Only a one-character string has its character XORed with 'Z'; strings of any other length
     * come back as plain char arrays.
     */
    private static char[] stringToChars(String string)
    {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 'Z');
        }
        return chars;
    }

    /**
     * XORs each character in place with a key that cycles every five positions (46, 107, 80, 102,
     * 90), then interns the result. For example, index 7 gives 7 % 5 = 2, so key 80. The input
     * array itself is overwritten.
     */
    private static String decodeString(char[] chars) {
        char[] ac = chars;
        int i = ac.length;
        for (int j = 0; i > j; j++) {
            int key;
            switch (j % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 90;
                    break;
            }
            ac[j] = (char)(ac[j] ^ key);
        }
        return new String(ac).intern();
    }
}
