/*
 * Registers bytecode interception rules for RMI-style remote calls with the agent's
 * instrumentation engine. setContext stores the instrumentation context, applyConfig hands the
 * config manager to an RmiConfigListener, and activate then builds eight rule sets and commits
 * each one in its own InstrumentationSession. Each rule set is a named list of InterceptorBinding
 * pairs, each pairing a MethodMatchRule with an interceptor class. Every name and key the rules
 * match on comes from the static strings table or the key fields, which the static initializer
 * fills once through a two-step character XOR.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * Only setContext, applyConfig and activate do work here; the listener's onConfig callback leaves
 * the registered rules as they are.
 */
public class RmiTransactionDetector
        implements TransactionMonitorListener
{

    /**
     * Read by every InstrumentationSession that applyRuleSet creates; it stays null until
     * setContext assigns it, so setContext has to run before activate.
     */
    private InstrumentationContext instrumentationContext;
    /**
     * Not final and package-visible; it is assigned as the last step of the static block, after
     * all the key fields and the strings table.
     */
    static Logger logger;
    /**
     * Within this class the seven key fields, public and private, are used only as the first
     * argument of a MethodMatchRule in the build methods; classNameKey, methodNameKey and paramKey
     * feed buildLoggingRules.
     */
    public static final String classNameKey;
    public static final String methodNameKey;
    public static final String paramKey;
    public static final String handlerKey;
    public static final String beanKey;
    private static final String fieldKey;
    private static final String sessionKey;
    /**
     * Each detector owns its own listener instance, and applyConfig only ever registers that one
     * with a config manager.
     */
    private final RmiConfigListener configRegistry = new RmiConfigListener();
    /**
     * Holds 42 decoded values, indexes 0 to 41, which the build methods pick by position, so
     * shifting any entry in the initializer changes what the rules match.
     */
    private static final String[] strings;
    
    static 
    {
        // Filled as a local and published by the single assignment below, so the final static
        // field is only set once every slot has been written.
        String values[] = new String[42];
        // Each value passes through decodeChars and then decodeString; decodeChars must run first
        // because its extra XOR on one-character input is applied before the positional key.
        paramKey = decodeString(decodeChars(""));
        methodNameKey = decodeString(decodeChars(""));
        fieldKey = decodeString(decodeChars(""));
        sessionKey = decodeString(decodeChars(""));
        handlerKey = decodeString(decodeChars(""));
        beanKey = decodeString(decodeChars(""));
        classNameKey = decodeString(decodeChars(""));
        values[0] = decodeString(decodeChars(""));
        values[1] = decodeString(decodeChars(""));
        values[2] = decodeString(decodeChars(""));
        values[3] = decodeString(decodeChars(""));
        values[4] = decodeString(decodeChars(""));
        values[5] = decodeString(decodeChars(""));
        values[6] = decodeString(decodeChars(""));
        values[7] = decodeString(decodeChars(""));
        values[8] = decodeString(decodeChars(""));
        values[9] = decodeString(decodeChars(""));
        values[10] = decodeString(decodeChars(""));
        values[11] = decodeString(decodeChars(""));
        values[12] = decodeString(decodeChars(""));
        values[13] = decodeString(decodeChars(""));
        values[14] = decodeString(decodeChars(""));
        values[15] = decodeString(decodeChars(""));
        values[16] = decodeString(decodeChars(""));
        values[17] = decodeString(decodeChars(""));
        values[18] = decodeString(decodeChars(""));
        values[19] = decodeString(decodeChars(""));
        values[20] = decodeString(decodeChars(""));
        values[21] = decodeString(decodeChars(""));
        values[22] = decodeString(decodeChars(""));
        values[23] = decodeString(decodeChars(""));
        values[24] = decodeString(decodeChars(""));
        values[25] = decodeString(decodeChars(""));
        values[26] = decodeString(decodeChars(""));
        values[27] = decodeString(decodeChars(""));
        values[28] = decodeString(decodeChars(""));
        values[29] = decodeString(decodeChars(""));
        values[30] = decodeString(decodeChars(""));
        values[31] = decodeString(decodeChars(""));
        values[32] = decodeString(decodeChars(""));
        values[33] = decodeString(decodeChars(""));
        values[34] = decodeString(decodeChars(""));
        values[35] = decodeString(decodeChars(""));
        values[36] = decodeString(decodeChars(""));
        values[37] = decodeString(decodeChars(""));
        values[38] = decodeString(decodeChars(""));
        values[39] = decodeString(decodeChars(""));
        values[40] = decodeString(decodeChars(""));
        values[41] = decodeString(decodeChars(""));
        strings = values;
        // Created last; neither decode helper logs, so nothing earlier in the block depends on the
        // logger.
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * Only the config manager is used; the ConfigData argument is ignored.
     */
    public void applyConfig(ConfigData configData, IConfigManager configManager)
    {
        configRegistry.register(configManager);
    }

    
    /**
     * Only the instrumentation context is kept; the snapshot manager, match point config and
     * service endpoint rules are dropped.
     */
    public void setContext(InstrumentationContext bciContext, 
                           SnapshotManager snapshotContext, 
                           TransactionMatchPointConfig context, 
                           ServiceEndpointMatchRules serviceEndpointMatchRules)
    {
        instrumentationContext = bciContext;
    }

    
    public void activate()
    {
        // Core rule sets are committed before the extra ones, and both before the bootstrap calls,
        // so all bindings and interceptor classes are registered by the time the RMI interceptor
        // is bound.
        registerCoreRules();
        registerExtraRules();
        RmiInterceptorBootstrap.bindInterceptor();
        RmiInterceptorBootstrap.registerRmiInterceptor(logger, instrumentationContext);
    }

    public void onConfig(TransactionMatchPointConfig transactionMatchPointConfig)
    {
    }

    private void registerExtraRules()
    {
        RuleSet matchRule = buildServerRules();
        applyRuleSet(matchRule);
    }

    private void registerCoreRules()
    {
        // Seven sets are committed in a fixed order, each in its own session, so a commit failure
        // in one set is logged and the later sets are still applied.
        RuleSet declarative = buildLoggingRules();
        applyRuleSet(declarative);
        declarative = buildQueryRules();
        applyRuleSet(declarative);
        declarative = buildDefaultRules();
        applyRuleSet(declarative);
        declarative = buildEndpointRules();
        applyRuleSet(declarative);
        RuleSet matchRule = buildStringRules();
        applyRuleSet(matchRule);
        matchRule = buildMatchRules();
        applyRuleSet(matchRule);
        matchRule = buildRmiRules();
        applyRuleSet(matchRule);
    }

    // Adds every binding of the rule set to a new instrumentation session and applies it
    private void applyRuleSet(RuleSet ruleSet)
    {
        // Read once per rule set, so a change in the flag takes effect on the next set, not midway
        // through one.
        boolean traceFlag = AgentFlags.traceFlag;
        // A fresh session is opened and begun for each set, so bindings of different sets never
        // share a commit.
        InstrumentationSession session = new InstrumentationSession(logger, instrumentationContext);
        session.begin();
        // When the trace flag is set the loop stops after adding the first binding; for example a
        // set with three bindings then commits only its first one.
        for (InterceptorBinding binding : RuleSet.getBindings(ruleSet))
        {
            session.addBinding(binding);
            if (traceFlag)
            {
                break;
            }
        }
        try
        {
            // An InstrumentationException is logged under the rule set's name and not rethrown, so
            // activate carries on with the next set.
            session.commit();
        }
        catch (InstrumentationException e)
        {
            e.log(logger, RuleSet.getName(ruleSet));
        }
    }

    private RuleSet buildRmiRules()
    {
        // The rule set is created with this detector, a name from the table and a null third
        // argument; its binding list is filled in place through getBindings.
        RuleSet declarative = new RuleSet(this, strings[38], null);
        List<InterceptorBinding> ruleRegistry = RuleSet.getBindings(declarative);
        // Interceptor classes are registered under their fully qualified names before any binding
        // that refers to them is added.
        InterceptorClassRegistryBoot.bindClass(RmiIdentityResolver.class.getName(), RmiIdentityResolver.class);
        InterceptorClassRegistryBoot.bindClass(WlsRmiClientCorrelationInterceptor.class.getName(), WlsRmiClientCorrelationInterceptor.class);
        // One signature object with four parameter entries is shared by the first two rules, which
        // differ only in their first match argument.
        MethodSignature signaturebyRule = new MethodSignature(strings[13],
                new String[]
                {
                    strings[33], strings[36],
                    strings[39], strings[41],
                });
        MethodMatchRule rule1 = new MethodMatchRule(strings[35], signaturebyRule);
        InterceptorBinding next = new InterceptorBinding(rule1, RmiIdentityResolver.class);
        ruleRegistry.add(next);
        MethodMatchRule rule2 = new MethodMatchRule(strings[34], signaturebyRule);
        next = new InterceptorBinding(rule2, RmiIdentityResolver.class);
        ruleRegistry.add(next);
        // A separate one-parameter signature is used for the third binding, which targets the
        // client-side correlation interceptor rather than the identity resolver.
        MethodSignature signaturebyName1 = new MethodSignature(strings[37],
                new String[]
                {
                    strings[40]
                });
        MethodMatchRule rule3 = new MethodMatchRule(strings[35], signaturebyName1);
        next = new InterceptorBinding(rule3, WlsRmiClientCorrelationInterceptor.class);
        ruleRegistry.add(next);
        return declarative;
    }

    private RuleSet buildDefaultRules()
    {
        RuleSet declarative = new RuleSet(this, strings[32], null);
        List<InterceptorBinding> ruleRegistry = RuleSet.getBindings(declarative);
        InterceptorClassRegistryBoot.bindClass(RmiCorrelationExitPoint.class.getName(), RmiCorrelationExitPoint.class);
        // This three-argument signature uses the same table entries as the ones in
        // buildEndpointRules; the two sets differ only in the rule's first argument and in the
        // interceptor class they bind.
        MethodSignature signaturebyRuleSpecialized = new MethodSignature(strings[13],
                strings[15],
                new String[]
                {
                    strings[14]
                });
        MethodMatchRule rule4 = new MethodMatchRule(strings[31], signaturebyRuleSpecialized);
        InterceptorBinding next = new InterceptorBinding(rule4, RmiCorrelationExitPoint.class);
        ruleRegistry.add(next);
        return declarative;
    }

    private RuleSet buildEndpointRules()
    {
        RuleSet declarative = new RuleSet(this, strings[12], null);
        List<InterceptorBinding> ruleRegistry = RuleSet.getBindings(declarative);
        InterceptorClassRegistryBoot.bindClass(JBossJrmpCorrelationInterceptor.class.getName(), JBossJrmpCorrelationInterceptor.class);
        MethodSignature signaturebyRuleSpecialized = new MethodSignature(strings[13],
                strings[15],
                new String[]
                {
                    strings[14]
                });
        MethodMatchRule rule5 = new MethodMatchRule(strings[16], signaturebyRuleSpecialized);
        InterceptorBinding next = new InterceptorBinding(rule5, JBossJrmpCorrelationInterceptor.class);
        ruleRegistry.add(next);
        return declarative;
    }

    private RuleSet buildStringRules()
    {
        RuleSet declarative = new RuleSet(this, strings[8], null);
        List<InterceptorBinding> ruleRegistry = RuleSet.getBindings(declarative);
        InterceptorClassRegistryBoot.bindClass(RmiSocketExitPoint.class.getName(), RmiSocketExitPoint.class);
        // Matches by exact string equality rather than by a method signature.
        MethodMatchRule rule0 = new MethodMatchRule(handlerKey, new StringMatch(StringMatchType.EQUALS, strings[11]));
        InterceptorBinding next = new InterceptorBinding(rule0, RmiSocketExitPoint.class);
        ruleRegistry.add(next);
        InterceptorClassRegistryBoot.bindClass(RmiHeaderInjector.class.getName(), RmiHeaderInjector.class);
        MethodMatchRule rule1 = new MethodMatchRule(fieldKey, new StringMatch(StringMatchType.EQUALS, strings[10]));
        next = new InterceptorBinding(rule1, RmiHeaderInjector.class);
        ruleRegistry.add(next);
        // This binding reuses the same EQUALS form, keyed by sessionKey, and points at the
        // server-side IIOP correlation interceptor.
        MethodMatchRule rule2 = new MethodMatchRule(sessionKey, new StringMatch(StringMatchType.EQUALS, strings[9]));
        next = new InterceptorBinding(rule2, WlsIiopServerCorrelationInterceptor.class);
        ruleRegistry.add(next);
        return declarative;
    }

    private RuleSet buildLoggingRules()
    {
        RuleSet declarative = new RuleSet(this, strings[30], null);
        List<InterceptorBinding> ruleRegistry = RuleSet.getBindings(declarative);
        // Logged at info level each time this rule set is built, which happens once per activate
        // call.
        logger.info(strings[28]);
        InterceptorClassRegistryBoot.bindClass(RmiCachedHeaderInjector.class.getName(), RmiCachedHeaderInjector.class);
        MethodSignature signaturebyName1 = new MethodSignature(strings[29],
                strings[15],
                new String[]
                {
                    strings[15]
                });
        // RmiCachedHeaderInjector gets two bindings: this signature-based one under classNameKey
        // and an exact-match one under methodNameKey.
        MethodMatchRule rule0b = new MethodMatchRule(classNameKey, signaturebyName1);
        InterceptorBinding next = new InterceptorBinding(rule0b, RmiCachedHeaderInjector.class);
        ruleRegistry.add(next);
        next = new InterceptorBinding(new MethodMatchRule(methodNameKey, new StringMatch(StringMatchType.EQUALS, strings[26])), RmiCachedHeaderInjector.class);
        ruleRegistry.add(next);
        InterceptorClassRegistryBoot.bindClass(RmiProxyExitPoint.class.getName(), RmiProxyExitPoint.class);
        // The proxy exit point is matched by exact string under paramKey, after its class is
        // registered above.
        MethodMatchRule rule1 = new MethodMatchRule(paramKey, new StringMatch(StringMatchType.EQUALS, strings[27]));
        next = new InterceptorBinding(rule1, RmiProxyExitPoint.class);
        ruleRegistry.add(next);
        return declarative;
    }

    private RuleSet buildQueryRules()
    {
        RuleSet declarative = new RuleSet(this, strings[17], null);
        List<InterceptorBinding> ruleRegistry = RuleSet.getBindings(declarative);
        InterceptorClassRegistryBoot.bindClass(JBossRemotingCorrelationInterceptor.class.getName(), JBossRemotingCorrelationInterceptor.class);
        // Same three-argument shape as the default and endpoint signatures, but the parameter
        // entry comes from index 18 instead of 14.
        MethodSignature signaturebyRuleSpecialized = new MethodSignature(strings[13],
                strings[15],
                new String[]
                {
                    strings[18]
                });
        // Only this rule set keys its match rule on beanKey.
        MethodMatchRule rule4 = new MethodMatchRule(beanKey, signaturebyRuleSpecialized);
        InterceptorBinding next = new InterceptorBinding(rule4, JBossRemotingCorrelationInterceptor.class);
        ruleRegistry.add(next);
        return declarative;
    }

    private RuleSet buildMatchRules()
    {
        RuleSet declarative = new RuleSet(this, strings[5], null);
        List<InterceptorBinding> ruleRegistry = RuleSet.getBindings(declarative);
        // Logged at info level before the two interceptor classes of this set are registered.
        logger.info(strings[7]);
        InterceptorClassRegistryBoot.bindClass(JBossRemoting3CorrelationInterceptor.class.getName(), JBossRemoting3CorrelationInterceptor.class);
        // Unlike the string rules, this one takes its first match argument from the table rather
        // than from a key field.
        MethodMatchRule rule1 = new MethodMatchRule(strings[6], new StringMatch(StringMatchType.EQUALS, strings[3]));
        InterceptorBinding next = new InterceptorBinding(rule1, JBossRemoting3CorrelationInterceptor.class);
        ruleRegistry.add(next);
        InterceptorClassRegistryBoot.bindClass(WasIiopServerCorrelationInterceptor.class.getName(), WasIiopServerCorrelationInterceptor.class);
        // The only signature built from table entries 0 and 1; its rule below is keyed by entry 2.
        MethodSignature signaturebyRuleSpecialized = new MethodSignature(strings[0],
                strings[1],
                new String[]
                {
                    strings[4]
                });
        MethodMatchRule rule2 = new MethodMatchRule(strings[2], signaturebyRuleSpecialized);
        next = new InterceptorBinding(rule2, WasIiopServerCorrelationInterceptor.class);
        ruleRegistry.add(next);
        return declarative;
    }

    private RuleSet buildServerRules()
    {
        RuleSet declarative = new RuleSet(this, strings[23], null);
        List<InterceptorBinding> ruleRegistry = RuleSet.getBindings(declarative);
        InterceptorClassRegistryBoot.bindClass(RmiClientCorrelationInterceptor.class.getName(), RmiClientCorrelationInterceptor.class);
        // Two-argument form with a single parameter entry; entry 20 also supplies the parameter of
        // the second signature in this set.
        MethodSignature rule_getHostAddress = new MethodSignature(strings[19],
                new String[] { strings[20], });
        MethodMatchRule mtchRule = new MethodMatchRule(strings[25], rule_getHostAddress);
        InterceptorBinding next = new InterceptorBinding(mtchRule, RmiClientCorrelationInterceptor.class);
        ruleRegistry.add(next);
        InterceptorClassRegistryBoot.bindClass(RmiUnbindInterceptor.class.getName(), RmiUnbindInterceptor.class);
        MethodSignature signaturebyName2 = new MethodSignature(strings[13],
                new String[]
                {
                    strings[20]
                });
        // The second and third bindings share signature entry 13 but differ in parameter entry (20
        // and 24) and in the rule's first argument.
        MethodMatchRule rule1 = new MethodMatchRule(strings[22], signaturebyName2);
        next = new InterceptorBinding(rule1, RmiUnbindInterceptor.class);
        ruleRegistry.add(next);
        InterceptorClassRegistryBoot.bindClass(SpringRmiEntryPointInterceptor.class.getName(), SpringRmiEntryPointInterceptor.class);
        MethodSignature signaturebyName3 = new MethodSignature(strings[13],
                new String[]
                {
                    strings[24]
                });
        MethodMatchRule rule2 = new MethodMatchRule(strings[21], signaturebyName3);
        next = new InterceptorBinding(rule2, SpringRmiEntryPointInterceptor.class);
        ruleRegistry.add(next);
        return declarative;
    }

    // First step of the string decoding: single-character strings get an extra XOR
    private static char[] decodeChars(String s)
    {
        // toCharArray returns a new array, so the in-place XOR in decodeString never alters the
        // caller's string.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Only one-character input gets this step; combined with the position-0 key of 15 in
            // decodeString, such a character ends up XORed with 37 overall.
            chars[0] ^= 42;
        }
        return chars;
    }

    // Second step of the string decoding: XOR with a repeating five-value key
    private static String decodeString(char[] chars)
    {
        // The loop writes back into the same array it reads, one character at a time, so the
        // result has the input's length; empty input skips the loop.
        int n_segs = chars.length;
        char[] newString = chars;
        for (int i = 0; n_segs>i; i++)
        {
            char[] buffer = newString;
            int index = i;
            char current = buffer[index];
            int key;
            // Stays 42 for positions where i % 5 is 4, since the switch has no case for that
            // remainder.
            key = 42;
            // Keys repeat every five characters; for example positions 0 to 6 use 15, 94, 12, 91,
            // 42, 15, 94.
            switch (i%5)
            {
            case 0:
                key = 15;
                break;
            case 1:
                key = 94;
                break;
            case 2:
                key = 12;
                break;
            case 3:
                key = 91;
                break;
            }
            // XOR with a key below 128 only changes the low seven bits, so the cast back to char
            // loses nothing.
            buffer[index] = (char) (current ^ key);
        }
        // intern returns the pooled instance, so equal decoded values share one String object.
        return (new String(newString)).intern();
    }
}
