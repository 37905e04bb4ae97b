/*
 * Sets up bytecode instrumentation for servlet and web-service calls. Static initialization turns
 * XOR-encoded literals into interned strings for servlet names, match keys and values, log
 * suffixes and the logger name. The constructor opens an InstrumentationSession, registers two
 * servlet names with the SnapshotManager and binds three interceptor classes in the boot registry,
 * so it runs before register(). register() then adds four rules inside that one session, each
 * pairing a key, an exact-match value and an interceptor class, and commits them only if every
 * step succeeds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpURLConnectionExitInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class HttpServletInterceptorBinder
{
    /**
     * Message fragments: index 0 follows the class name when register() logs a failure, and index
     * 1 is the third argument of both servlet call-type registrations.
     */
    private static final String[] strings;
    private final InstrumentationSession session;
    public static final String sKey, sValue, hbKey, hbValue, matchKey, dValue, httpValue,
            defaultName, servletNameC, servletNameD;
    private static final Logger log;

    static {
        String[] tmpStrings = new String[2];
        String svltname = decryptString(toXorChars(""));
        servletNameC = svltname;
        String deflt = decryptString(toXorChars(""));
        defaultName = deflt;
        String svltname1 = decryptString(toXorChars(""));
        servletNameD = svltname1;
        String value = decryptString(toXorChars(""));
        dValue = value;
        String key = decryptString(toXorChars(""));
        matchKey = key;

        String str0 = decryptString(toXorChars(""));
        tmpStrings[0] = str0;
        String str1 = decryptString(toXorChars(""));
        tmpStrings[1] = str1;
        strings = tmpStrings;

        String sval = decryptString(toXorChars(""));
        sValue = sval;
        String hval = decryptString(toXorChars(""));
        hbValue = hval;
        String skey = decryptString(toXorChars(""));
        sKey = skey;
        String hkey = decryptString(toXorChars(""));
        hbKey = hkey;
        String http = decryptString(toXorChars(""));
        httpValue = http;
        Logger lg = Logger.getLogger(decryptString(toXorChars("")));
        log = lg;
    }

    public HttpServletInterceptorBinder(InstrumentationContext privateCtx, SnapshotManager snapshotData)
    {
        boolean bool = AgentFlags.primaryFlag != 0;

        // The session logs through the class logger, which the static block has already set by the
        // time any instance is built.
        this.session = new InstrumentationSession(log, privateCtx);
        // Both servlet names are mapped to CallType.SERVLET with the same message string.
        snapshotData.registerCallType(servletNameC, CallType.SERVLET, strings[1]);
        snapshotData.registerCallType(servletNameD, CallType.SERVLET, strings[1]);
        InterceptorClassRegistryBoot.bindClass(WlsJaxRpcServiceInterceptor.class.getName(),
                WlsJaxRpcServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServiceExitInterceptor.class.getName(),
                ServiceExitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CorrelationInjectionInterceptor.class.getName(),
                CorrelationInjectionInterceptor.class);
        if (bool)
            AgentFlags.secondaryFlag = AgentFlags.secondaryFlag == 0 ? 1 : 0;
    }

    public void register()
    {
        boolean bool = AgentFlags.primaryFlag != 0;
        // begin() must come before any addBinding and commit() after the last one; an
        // InstrumentationException from any step jumps to the catch, so commit() is skipped and
        // later rules are not added.
        try {
            this.session.begin();
            registerSMatcher();
            registerHbMatcher();
            registerDMatcher();
            registerQMatcher();
            this.session.commit();
        } catch (InstrumentationException e) {
            // The log label is the runtime simple class name followed by strings[0].
            String cls = getClass().getSimpleName() + strings[0];
            e.log(log,  cls);
        }
        if(AgentFlags.secondaryFlag != 0)
            AgentFlags.primaryFlag = bool ? 0 : 1;
    }

    private void registerDMatcher() {
        // registerDMatcher and registerQMatcher use the same key, matchKey, but different exact
        // values (dValue and httpValue), so they attach different interceptors.
        MethodMatchRule rule = new MethodMatchRule(matchKey, new StringMatch(StringMatchType.EQUALS, dValue));
        InterceptorBinding binding = new InterceptorBinding(rule, CorrelationInjectionInterceptor.class);
        this.session.addBinding(binding);
    }

    private void registerQMatcher() {
        MethodMatchRule rule = new MethodMatchRule(matchKey, new StringMatch(StringMatchType.EQUALS, httpValue));
        InterceptorBinding binding = new InterceptorBinding(rule, HttpURLConnectionExitInterceptor.class);
        this.session.addBinding(binding);
    }

    private void registerHbMatcher() {
        MethodMatchRule rule = new MethodMatchRule(hbKey, new StringMatch(StringMatchType.EQUALS, hbValue));
        InterceptorBinding binding = new InterceptorBinding(rule, ServiceExitInterceptor.class);
        this.session.addBinding(binding);
    }

    private void registerSMatcher() {
        // sKey with the exact value sValue routes matches to WlsJaxRpcServiceInterceptor.
        MethodMatchRule rule = new MethodMatchRule(sKey, new StringMatch(StringMatchType.EQUALS, sValue));
        InterceptorBinding binding = new InterceptorBinding(rule, WlsJaxRpcServiceInterceptor.class);
        this.session.addBinding(binding);
    }

    // Single-character literals get an extra XOR pass before decoding
    private static char[] toXorChars(String strng) {
        // A one-character input is XORed with 44 here and then with key 1 at index 0 in
        // decryptString, a net XOR of 45 (44 ^ 1). Longer inputs pass through unchanged.
        // toCharArray returns a fresh array, so the in-place edits that follow never alter the
        // literal.
        int i = 44;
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
            // The key cycles by index modulo 5 through 1, 112, 87, 39, 44; for example, index 7
            // gives 7 % 5 = 2 and key 87. XOR is its own inverse, so applying the same key twice
            // restores the input.
            switch (j % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 44;
                    break;
            }
            dchars[j] = ((char) (dchars[j] ^ key));
        }

        String ret = new String(dchars);
        // The caller's array is overwritten in place, and the result is interned so equal decoded
        // strings share one pooled instance.
        return ret.intern();
    }
}
