/*
 * Registers web-service instrumentation with the bytecode engine. It records class match rules
 * directly on the InstrumentationContext, records interceptor bindings in an
 * InstrumentationSession, and then commits the session. The constructor registers both interceptor
 * classes by name with InterceptorClassRegistryBoot, and install relies on that having run.
 * install adds four bindings, two to WebMethodsServiceInterceptor and two to JaxWsInterceptor,
 * plus six exact-match class rules: one per bound target and two more. All names are decoded from
 * literals in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class WebServiceMonitorRegistrar
{
    private static final Logger log;
    public static final String firstMethodName;
    public static final String secondMethodName;
    public static final String firstTargetName;
    public static final String secondTargetName;
    public static final String startMethodName;
    public static final String endMethodName;
    public static final String entryClassName;
    private final InstrumentationContext engine;
    /**
     * Built with this class's logger and the same context as engine. Bindings go into this
     * session, while class rules go straight to engine.
     */
    private final InstrumentationSession instrumenter;
    /**
     * Used only as the suffix of the log prefix in install.
     */
    private static final String separator;

    static
    {
        firstMethodName = WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars(""));
        secondMethodName = WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars(""));
        firstTargetName = WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars(""));
        secondTargetName = WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars(""));
        startMethodName = WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars(""));
        endMethodName = WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars(""));
        entryClassName = WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars(""));
        separator = WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars(""));
        log = Logger.getLogger(WebServiceMonitorRegistrar.xorDecode(WebServiceMonitorRegistrar.toXorChars("")));
    }

    public WebServiceMonitorRegistrar(InstrumentationContext context, SnapshotManager guard)
    {
        boolean flag = AgentFlags.stateFlag;
        this.engine = context;
        this.instrumenter = new InstrumentationSession(log, context);
        // Each class is registered under its own fully qualified name, taken from Class.getName.
        InterceptorClassRegistryBoot.bindClass(WebMethodsServiceInterceptor.class.getName(), WebMethodsServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(JaxWsInterceptor.class.getName(), JaxWsInterceptor.class);
        if (AgentFlags.stateToggle == true)
        {
            AgentFlags.stateFlag = !flag;
        }
    }

    public void install()
    {
        try
        {
            // begin must come before addBinding and commit. If any step throws
            // InstrumentationException, commit is skipped.
            this.instrumenter.begin();
            this.installExitRules();
            this.installEntryRules();
            // These two class rules get no binding of their own here.
            this.engine.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, startMethodName)));
            this.engine.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, endMethodName)));
            this.instrumenter.commit();
        }
        catch (InstrumentationException e)
        {
            // The failure is logged with the simple class name plus separator as its prefix, and
            // install then returns normally.
            e.log(log, this.getClass().getSimpleName() + separator);
        }
    }

    private void installEntryRules()
    {
        // Entry rules are added after exit rules, and both go into the same session before commit.
        this.installRule(firstTargetName);
        this.installRule(secondTargetName);
    }

    private void installRule(String targetName)
    {
        // The method rule pairs the target name with an exact match on entryClassName, the same
        // matcher the exit bindings use.
        MethodMatchRule methodRule = new MethodMatchRule(targetName, new StringMatch(StringMatchType.EQUALS, entryClassName));
        InterceptorBinding binding = new InterceptorBinding(methodRule, JaxWsInterceptor.class);
        // A class rule with the same target name is added alongside each binding.
        this.engine.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, targetName)));
        this.instrumenter.addBinding(binding);
    }

    private void installExitRules()
    {
        // Follows the same pattern as installRule, for firstMethodName and secondMethodName, but
        // binds to WebMethodsServiceInterceptor instead of JaxWsInterceptor.
        MethodMatchRule firstRule = new MethodMatchRule(firstMethodName, new StringMatch(StringMatchType.EQUALS, entryClassName));
        InterceptorBinding firstBinding = new InterceptorBinding(firstRule, WebMethodsServiceInterceptor.class);
        this.engine.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, firstMethodName)));
        this.instrumenter.addBinding(firstBinding);
        MethodMatchRule secondRule = new MethodMatchRule(secondMethodName, new StringMatch(StringMatchType.EQUALS, entryClassName));
        InterceptorBinding secondBinding = new InterceptorBinding(secondRule, WebMethodsServiceInterceptor.class);
        this.engine.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, secondMethodName)));
        this.instrumenter.addBinding(secondBinding);
    }

    // Single-character constants carry an extra XOR on their first char.
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            // Equal to xorDecode's default key, so the net XOR on a one-char input is 64 ^ 10 =
            // 74.
            chars[0] = (char)(chars[0] ^ 64);
        }
        return chars;
    }

    // Reverses the position-keyed XOR applied to string constants.
    private static String xorDecode(char[] chars)
    {
        int len = chars.length;
        char[] result = chars;
        for (int i = 0; (len = len) > i; ++i)
        {
            char[] buf = result;
            int pos = i;
            char ch = buf[pos];
            int key;
            // Index i takes its key by i % 5, so positions 0, 5 and 10 all use 10.
            switch (i % 5)
            {
                case 0:
                {
                    key = 10;
                    break;
                }
                case 1:
                {
                    key = 74;
                    break;
                }
                case 2:
                {
                    key = 105;
                    break;
                }
                case 3:
                {
                    key = 73;
                    break;
                }
                default:
                {
                    key = 64;
                }
            }
            // XOR is its own inverse, so running this loop again on the output would restore the
            // input chars.
            buf[pos] = (char)(ch ^ key);
        }
        // intern returns the canonical instance, so equal decoded names share one String object.
        return new String(result).intern();
    }
}
