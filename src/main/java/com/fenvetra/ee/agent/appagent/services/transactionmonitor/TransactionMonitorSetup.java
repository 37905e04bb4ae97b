/*
 * Registers two interceptors with an instrumentation context: CallbackClassInterceptor on a method
 * of the class named nbTargetClass, and InitialContextTrackingInterceptor on a method of the class
 * named mbTargetClass. For each one, it binds the interceptor class under its own name in
 * InterceptorClassRegistryBoot, registers a binding from an exact method-name rule to that class,
 * and adds an exact-name class rule for the same target. The class names, method names and message
 * come from the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class TransactionMonitorSetup {

    private static final String mbTargetClass;
    private static final String nbTargetClass;
    /**
     * Index 0 is the method name for the name-lookup rule, index 1 the method name for the
     * callback rule, and index 2 the info message logged after both registrations.
     */
    private static final String[] strings;
    static {
        mbTargetClass = decodeString(decodeChars(""));
        nbTargetClass = decodeString(decodeChars(""));
        strings = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };

        // The logger field is declared below without an initializer, so this assignment in the
        // static block is the value it keeps.
        logger = org.apache.log4j.Logger.getLogger(decodeString(decodeChars("")));
    }


    static Logger logger;

    /**
     * Changes the shared ctx: it registers the callback interceptor, then the name-lookup
     * interceptor, then logs. When AgentFlags.setupFlag is set, it also flips AgentFlags.toggle.
     */
    public void instrument(InstrumentationContext ctx, SnapshotManager snapshotContext) {

        registerCallbackInterceptor(ctx);
        registerNameLookupInterceptor(ctx);
        logger.info(strings[2]);
        if (AgentFlags.setupFlag) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }


    }

    private void registerCallbackInterceptor(InstrumentationContext ctx) {
        // Binds the interceptor class under its own fully qualified name before the binding that
        // refers to it is registered.
        InterceptorClassRegistryBoot.bindClass(CallbackClassInterceptor.class.getName(), CallbackClassInterceptor.class);
        MethodMatchRule methodRule = new MethodMatchRule(nbTargetClass,
                new StringMatch(StringMatchType.EQUALS,strings[1]));

        InterceptorBinding binding = new InterceptorBinding(methodRule,CallbackClassInterceptor.class);
        ctx.getInterceptorRegistry().register(binding);
        // The class rule matches nbTargetClass by exact name, the same class the method rule
        // names.
        ctx.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, nbTargetClass)));
    }

    private void registerNameLookupInterceptor(InstrumentationContext ctx) {
        // Same steps as the callback registration, here for InitialContextTrackingInterceptor,
        // mbTargetClass and method name strings[0].
        InterceptorClassRegistryBoot.bindClass(InitialContextTrackingInterceptor.class.getName(), InitialContextTrackingInterceptor.class);
        MethodMatchRule methodRule = new MethodMatchRule(mbTargetClass,
                new StringMatch(StringMatchType.EQUALS,strings[0]));

        InterceptorBinding binding = new InterceptorBinding(methodRule,InitialContextTrackingInterceptor.class);
        ctx.getInterceptorRegistry().register(binding);
        ctx.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, mbTargetClass)));
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is changed, by XOR with 88.
        if (chars.length == 1) {
            chars[0] = ((char) (chars[0] ^ 88));
        }
        return chars;
    }

    // XOR with a repeating five-character key
    private static String decodeString(char[] chars) {
        int len$ = chars.length;
        // Each char is XORed in place with the key char at i % 5, and the result is interned.
        for (int i = 0; len$ > i; i++) chars[i] = ((char) (chars[i] ^ "\141\066\054\044\130".charAt(i % 5)));
        return new String(chars).intern();
    }


}
