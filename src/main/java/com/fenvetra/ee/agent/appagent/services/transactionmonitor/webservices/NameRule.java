/*
 * Registers web-service instrumentation rules. The static block decodes literals into matchClass
 * and matchMethod strings, a servlet name, log message parts and the logger name. The constructor
 * opens an InstrumentationSession, records the servlet name as a SERVLET call type and binds two
 * interceptor classes in the boot registry. register() then adds three rules, each pairing a
 * matchClass string with an exact matchMethod value and an interceptor class, and commits them
 * together; an InstrumentationException skips the commit and is logged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class NameRule
{
    /**
     * Index 0 is the third argument of the servlet call-type registration, and index 1 follows the
     * class name in the failure log.
     */
    private static final String[] strings;
    private final InstrumentationSession session;
    private static final Logger log;

    public static final String matchMethodA,matchClassBb,matchClassA,matchClassL,
            matchMethodL,matchMethodBb,servletName;

    static {
        String[] tmpStrings = new String[2];
        String matchclassL = decryptString(toXorChars(""));
        matchClassL = matchclassL;
        String mtchmthdl = decryptString(toXorChars(""));
        matchMethodL = mtchmthdl;
        String mtchmthdbb = decryptString(toXorChars(""));
        matchMethodBb = mtchmthdbb;
        String svltnme = decryptString(toXorChars(""));
        servletName = svltnme;
        String str0 = decryptString(toXorChars(""));
        tmpStrings[0] = str0;
        String str1 = decryptString(toXorChars(""));
        tmpStrings[1] = str1;
        strings = tmpStrings;

        String mtchclsbb = decryptString(toXorChars(""));
        matchClassBb = mtchclsbb;
        String mtchclsa = decryptString(toXorChars(""));
        matchClassA = mtchclsa;
        String mtmthda = decryptString(toXorChars(""));
        matchMethodA = mtmthda;
        Logger logr = Logger.getLogger(decryptString(toXorChars("")));
        log = logr;
    }

    public NameRule(InstrumentationContext ctx, SnapshotManager snapshotData)
    {
        // The session must exist before register() begins it; it logs through the class logger set
        // in the static block.
        this.session = new InstrumentationSession(log, ctx);
        snapshotData.registerCallType(servletName, CallType.SERVLET, strings[0]);
        InterceptorClassRegistryBoot.bindClass(WebServiceExitPointDefinition.class.getName(), WebServiceExitPointDefinition.class);
        // Only two classes are bound here; WebServiceHttpCorrelationInterceptor is bound inside
        // registerAMatcher, just before its rule is added.
        InterceptorClassRegistryBoot.bindClass(AxisServiceInterceptorDefinition.class.getName(), AxisServiceInterceptorDefinition.class);
    }

    public void register()
    {
        try
        {
            // Rules are added in the order Bb, L, A between begin() and commit(); an exception
            // from any of them skips commit() and the rules after it.
            this.session.begin();
            registerBbMatcher();
            registerLMatcher();
            registerAMatcher();
            this.session.commit();
        }
        catch (InstrumentationException e)
        {
            e.log(log, (getClass().getSimpleName() + strings[1]) );
        }
    }

    private void registerAMatcher()
    {
        // This binding repeats on every register() call and always comes right before the rule
        // that uses this class.
        InterceptorClassRegistryBoot.bindClass(WebServiceHttpCorrelationInterceptor.class.getName(), WebServiceHttpCorrelationInterceptor.class);
        MethodMatchRule rule = new MethodMatchRule(matchClassA, new StringMatch(StringMatchType.EQUALS, matchMethodA));
        InterceptorBinding binding = new InterceptorBinding(rule, WebServiceHttpCorrelationInterceptor.class);
        this.session.addBinding(binding);
    }

    private void registerBbMatcher()
    {
        // matchClassBb with the exact value matchMethodBb routes to WebServiceExitPointDefinition.
        MethodMatchRule rule = new MethodMatchRule(matchClassBb, new StringMatch(StringMatchType.EQUALS, matchMethodBb));
        InterceptorBinding binding = new InterceptorBinding(rule, WebServiceExitPointDefinition.class);
        this.session.addBinding(binding);
    }

    private void registerLMatcher()
    {
        // matchClassL with the exact value matchMethodL routes to
        // AxisServiceInterceptorDefinition.
        MethodMatchRule rule = new MethodMatchRule(matchClassL, new StringMatch(StringMatchType.EQUALS, matchMethodL));
        InterceptorBinding binding = new InterceptorBinding(rule, AxisServiceInterceptorDefinition.class);
        this.session.addBinding(binding);
    }

    // Single-character literals get an extra XOR pass before decoding
    private static char[] toXorChars(String strng) {
        // A one-character input gets 56 here and key 121 at index 0 in decryptString, a net XOR of
        // 65 (56 ^ 121). The fresh array from toCharArray keeps the literal unchanged.
        int i = 56;
        char[] chars = strng.toCharArray();
        if (chars.length == 1)
            chars[0] = ((char) (i ^ chars[0]));
        return chars;
    }

    // Decodes an obfuscated literal with a repeating five-value XOR key
    private static String decryptString(char[] chars) {
        int i = chars.length;
        char[] dchars = chars;
        int j=0;
        for(; i>j; j++) {
            int key;
            // The key cycles through 121, 75, 115, 97, 56; index 8 gives 8 % 5 = 3 and key 97.
            switch (j % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 56;
                    break;
            }
            dchars[j] = ((char) (dchars[j] ^ key));
        }

        String ret = new String(dchars);
        // The array was rewritten in place; interning lets equal results share one pooled String.
        return ret.intern();
    }
}
