/*
 * Installs POJO entry-point interception for custom match points inside one instrumentation
 * session. configure must run first: it creates the InstrumentationSession from the logger and
 * context and stores the match-point config and service endpoint rules, which the volatile setters
 * may later replace. instrument then opens the session, registers definitions from up to three
 * sources, commits, and binds the two POJO interceptor classes by name. Each definition is turned,
 * per method pattern, into a class criterion plus a method matcher, wrapped in an
 * InterceptorBinding that carries an EntryRule, and added to the session.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;

public class CustomMatchPointHandler
        extends TransactionMonitorBase {

    private static final Logger LOG;
        /**
         * Message fragments for the log calls, filled once in the static initializer; index 8
         * follows the class name in the instrumentation failure message.
         */
        private static final String[] decodedStrings;

    static {

        // Nine slots, filled in order at indexes 0 through 8, each entry passed through toXorChars
        // and then decodeString.
        String[] values = new String[9];
        

        byte index = 0;
        
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index++] =  decodeString(toXorChars(""));
        
        values[index++] = decodeString(toXorChars(""));

        values[index++] =  decodeString(toXorChars(""));

        values[index++] = decodeString(toXorChars(""));

        values[index] =  decodeString(toXorChars(""));
        decodedStrings = values;

       
        // The logger is created after the messages, from a name built the same way.
        LOG = Logger.getLogger(decodeString(toXorChars("")));
    }


    /**
     * Volatile so that a config swapped in through setMatchPointConfig or setServiceEndpoints on
     * another thread is seen by the next instrument call.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointMatchRules serviceEndpoints;
    /**
     * Set only by configure; instrument and registerRule use it, so calling them before configure
     * ends in a NullPointerException.
     */
    private InstrumentationSession ruleEngine;


    /**
     * Does nothing; all setup happens in configure.
     */
    public void initialize(ConfigData configData, IConfigManager cfgMgr) {

    }


    public void configure(InstrumentationContext ctx, SnapshotManager snapshotCtx, TransactionMatchPointConfig matchPointConfig, ServiceEndpointMatchRules serviceEndpointsRules) {
        this.ruleEngine = new InstrumentationSession(LOG, ctx);
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpoints = serviceEndpointsRules;
    }

    /** The custom match points it installs are POJO entry points: the POJO handler detects and names them. */
    public InterceptorHandler getInterceptorHandler() {
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.POJO).getInterceptorHandler();
    }

    /**
     * Likewise hands back the POJO entry-point handler's config rather than one of its own.
     */
    public ConfigSource getConfig() {
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.POJO).getConfig();
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setServiceEndpoints(ServiceEndpointMatchRules serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
    }

    @Override
    public void instrument() {
        try {
            // If begin, registration or commit throws InstrumentationException, the remaining
            // session steps are skipped and the error is logged after this class's simple name.
            ruleEngine.begin();
            registerMatchPoints();
            ruleEngine.commit();
        } catch (InstrumentationException ex) {
            ex.log(LOG, this.getClass().getSimpleName() + decodedStrings[8]);
        }

        // The interceptor classes are bound by name whether or not the session succeeded.
        InterceptorClassRegistryBoot.bindClass(PojoEntryPointInterceptor.class.getName(), PojoEntryPointInterceptor.class);

        InterceptorClassRegistryBoot.bindClass(TurboPojoInterceptor.class.getName(), TurboPojoInterceptor.class);
    }

    private void registerMatchPoints() {
        // With the matching flag set, every loop in this method stops after its first definition.
        boolean matchingFlag = AgentFlags.matchingFlag;

        registration:
        {
            // A disabled config still registers the definitions local to this agent and counts
            // them for the log; with the matching flag clear it then leaves the block, otherwise
            // it goes on to register every definition below as well.
            if (!matchPointConfig.isEnabled()) {
                int matched = 0;
                if (LOG.isInfoEnabled()) {
                    LOG.info(decodedStrings[3]);
                }

                boolean eagerRegistration = false;
                boolean verbose = false;
                for (Object item : matchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                    CustomMatchPointDefinition def = (CustomMatchPointDefinition) item;
                    if (def.isLocalToAgent()) {
                        registerDefinition(def, eagerRegistration, verbose);
                        matched++;
                    }
                    if (matchingFlag)
                        break;
                }
                if (LOG.isInfoEnabled()) {
                    LOG.info(decodedStrings[2] + matched
                            + decodedStrings[5]);
                }
                if (!matchingFlag)
                    break registration;
            }


            if (LOG.isInfoEnabled()) {
                LOG.info(decodedStrings[4]
                        + matchPointConfig.getCustomMatchPointDefinitionsAsArrayList().size() + "");
                LOG.info(matchPointConfig.getCustomDefinitions());
            }

            // Enabled config: every custom definition is registered, neither eager nor verbose.
            boolean eagerRegistration = false;
            boolean verbose = false;
            for (Object def : matchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                registerDefinition((CustomMatchPointDefinition) def, eagerRegistration, verbose);
                if (matchingFlag)
                    break;
            }
        }

        // register custom match points, if any, for service endpoints
        if (null != serviceEndpoints && serviceEndpoints.hasAnyRules()) {
            // Exclude match points are the only source registered with eager registration on.
            boolean eagerRegistration = true;
            boolean verbose = false;
            for (Object def : serviceEndpoints.getExcludeMatchPoints()) {
                registerDefinition((CustomMatchPointDefinition) def, eagerRegistration, verbose);

                if (matchingFlag)
                    break;
            }
        }

        // Definitions from the base class's additional config are the only ones registered
        // verbose.
        if (isAdditionalConfigEnabled()) {
            boolean eagerRegistration = false;
            boolean verbose = true;
            for (Object def : getAdditionalConfig().getCustomMatchPointDefinitionsAsArrayList()) {
                registerDefinition((CustomMatchPointDefinition) def, eagerRegistration, verbose);

                if (matchingFlag)
                    break;
            }
        }
    }

    private void registerDefinition(CustomMatchPointDefinition customMatchPointDefinition, boolean eagerRegistration, boolean verbose) {
        // With the flag set only the first method pattern is processed, and the switch falls
        // through every case to default, which leaves matchCriteria null, so nothing is registered
        // for it.
        boolean matchingFlag = AgentFlags.matchingFlag;

        final POJOMatchRule pojoMatchRule = (POJOMatchRule) customMatchPointDefinition.getMatchPointRule();
        // A disabled rule is logged at info level and contributes no bindings.
        if (!pojoMatchRule.isEnabled()) {
            LOG.info(decodedStrings[7] + pojoMatchRule);
            return;
        }
        final POJOMatchType pojoMatchType = pojoMatchRule.getMatchClassType();
        if (LOG.isDebugEnabled()) {
            LOG.debug(decodedStrings[6] + pojoMatchType + "");
        }
        // One binding per method pattern, each sharing the rule's class match.
        for (StringMatch sm : pojoMatchRule.getMethodMatch()) {
            MatchCriteria2 matchCriteria = null;
            // with the flag set, each case falls through to the next one
            switch (pojoMatchType) {
                case MATCHES_CLASS:
                    matchCriteria = new MethodMatchRule(pojoMatchRule.getClassMatch());
                    if (!matchingFlag)
                        break;
                case INHERITS_FROM_CLASS:
                    matchCriteria = new ClassMatchRule2(pojoMatchRule.getClassMatch());
                    if (!matchingFlag)
                        break;
                case IMPLEMENTS_INTERFACE:
                    matchCriteria = new ClassMatchRule3(pojoMatchRule.getClassMatch());
                    if (!matchingFlag)
                        break;
                case DOTNET_CLASS_NAME_SUFFIX:
                    matchCriteria = new SuffixMatchRule(pojoMatchRule
                            .getClassMatch());
                    if (!matchingFlag)
                        break;
                // Any other match type gets no criterion and is skipped.
                default:
                    matchCriteria = null;
                    break;
            }
            // The method matcher is attached before the binding is created; the class pattern text
            // is used only in the failure log.
            if (matchCriteria != null) {
                matchCriteria.setMethodMatcher(buildMatcher(sm));
                registerRule(matchCriteria, pojoMatchRule.getClassMatch()
                        .getMatchPattern(), customMatchPointDefinition, eagerRegistration, verbose);
            }
            if (matchingFlag)
                break;
        }
    }

    /**
     * Public and static, so other code can turn a method StringMatch into a matcher. When the
     * guard holds for an EQUALS pattern, the trimmed text before the first '(' is the method name,
     * e.g. "process(x)" has '(' at 7, giving "process", and the pieces of the text between that
     * '(' and the last ')' are trimmed, with blank ones dropped, into parameter types. A pattern
     * that fails the guard becomes a MethodMatcher over the StringMatch.
     */
    public static MatcherBase buildMatcher(StringMatch sm) {
        boolean matchingFlag = AgentFlags.matchingFlag;
        if (sm.getMatchType() == StringMatchType.EQUALS
                && sm.getMatchPattern().contains("")
                && sm.getMatchPattern().contains("")) {
            String matchString = sm.getMatchPattern().trim();
            int lb = matchString.indexOf('(');
            int rb = matchString.lastIndexOf(')');
            MethodSignature methodSignature = new MethodSignature(
                    matchString.substring(0, lb).trim(), new String[0]);
            String[] paramTypes = matchString.substring(lb + 1, rb).split("");
            for (String paramType : paramTypes) {
                paramType = paramType.trim();
                if (!paramType.equals("")) {
                    methodSignature.addParameterType(paramType);
                }
                if (matchingFlag)
                    break;
            }
            return MethodDescriptorFactory.create(methodSignature);
        }

        return new MethodMatcher(sm);
    }


    private InterceptorBinding registerRule(MatchCriteria2 match, String matchPattern, CustomMatchPointDefinition matchPointDefinition,
            boolean eagerRegistration, boolean verbose) {
        // Definitions local to the agent use LocalPojoEntryPoint; all others use
        // PojoEntryPointInterceptor.
        InterceptorBinding interceptor = new InterceptorBinding(match, matchPointDefinition.isLocalToAgent() ? LocalPojoEntryPoint.class : PojoEntryPointInterceptor.class);

        EntryRule entryRule = new EntryRule(matchPointDefinition);
        entryRule.setEagerRegistration(eagerRegistration);
        entryRule.setVerbose(verbose);
        interceptor.setConfig(entryRule);
        // Any Throwable from addBinding is logged with the criterion and class pattern, so one bad
        // rule does not stop the rest, and the binding is returned either way.
        try {
            ruleEngine.addBinding(interceptor);

        } catch (Throwable e) {
            LOG.warn(decodedStrings[1] + match + decodedStrings[0]
                    + matchPattern, e);
        }
        return interceptor;
    }


    /**
     * Builds an interned String by XORing each char in place with a key char chosen by its index
     * modulo 5, so the caller's array is overwritten.
     */
    private static String decodeString(char[] decodingChars) {

        int arraySize = decodingChars.length;

        for (int i = 0; i < arraySize; i++) {
            switch (i % 5) {

                case 0:
                    decodingChars[i] = (char) (decodingChars[i] ^ '*');
                    break;
                case 1:
                    decodingChars[i] = (char) (decodingChars[i] ^ 'x');
                    break;
                case 2:
                    decodingChars[i] = (char) (decodingChars[i] ^ 'q');
                    break;
                case 3:
                    decodingChars[i] = (char) (decodingChars[i] ^ ';');
                    break;
                default:
                    decodingChars[i] = (char) (decodingChars[i] ^ 'd');
            }
        }
        return new String(decodingChars).intern();
    }

    /**
     * Copies the string into a new char array; only a one-character input gets an extra XOR here
     * before decodeString applies its key.
     */
    private static char[] toXorChars(String inputString) {

        final char[] xorChars = inputString.toCharArray();

        if (xorChars.length == 1) {
            xorChars[0] = (char) (xorChars[0] ^ 'd');
        }
        return xorChars;
    }

}
